package app.analytics.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

import accounts.Account2;
import app.signin.SignInMethod;
import app.ui.AccountSettings;
import team.AccountPlanSource;

/**
 * The app's analytics entry: a PropertySink that also keeps the user properties it was given.
 */
public interface AnalyticsSink extends PropertySink {
    /** A property set through onResult, if it is text. */
    @Nullable
    String getProperty(@NonNull String key);

    /** Logs a screen view; channel names the channel the screen shows, if any. */
    default void trackScreen(@NonNull String screen, @Nullable String channel) {
        DefaultAnalyticsEvent event = new DefaultAnalyticsEvent("screen_view").addProperty("screen", screen);
        if (channel != null) {
            event.addProperty("channel", channel);
        }
        logEvent(event);
    }

    /** Logs a screen view that shows no channel. */
    default void trackScreen(@NonNull String screen) {
        trackScreen(screen, null);
    }

    /** Drops everything; in use until the analytics router is set. */
    class NoOpSink implements AnalyticsSink {
        @Override public String getProperty(@NonNull String key) { return null; }
        @Override public void logEvent(@NonNull AnalyticsEvent event) { }
        @Override public void onResult(@NonNull Map<String, Object> properties) { }
        @Override public void setProperty(@NonNull String name, @Nullable String value) { }
        @NonNull @Override public Map<String, String> getMaskedProperties(@NonNull Map<String, Object> properties, int flags) {
            return Collections.emptyMap();
        }
        @Override public void identify(@NonNull Account2 account, @NonNull AccountSettings customization) { }
        @Override public void onLogin(@NonNull String source, boolean connected, @Nullable String network, @Nullable String workId) { }
        @Override public void onLogout() { }
        @Override public void onRefresh() { }
        @Override public void onTimeSpent(long disconnectedMillis, long connectedMillis) { }
        @Override public void onAccountUpdate(@Nullable String phone, @Nullable String email, boolean deepLink) { }
        @Override public void onAvatarChange(@Nullable String outcome, boolean canceled) { }
        @Override public void onSignInMethod(@NonNull SignInMethod signInMethod) { }
        @Override public void onInvite(@Nullable String value, @NonNull String inviteType, boolean forTrial, @Nullable AccountPlanSource.AccountPlan accountType) { }
        @Override public void flush() { }
    }
}
