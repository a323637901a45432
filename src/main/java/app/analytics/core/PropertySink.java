package app.analytics.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import accounts.Account2;
import app.signin.SignInMethod;
import app.ui.AccountSettings;
import team.AccountPlanSource;

/**
 * Takes analytics events and user properties.
 */
public interface PropertySink {
    void logEvent(@NonNull AnalyticsEvent event);

    /** User properties; a null value clears one. */
    void onResult(@NonNull Map<String, Object> properties);

    void setProperty(@NonNull String name, @Nullable String value);

    @NonNull
    Map<String, String> getMaskedProperties(@NonNull Map<String, Object> properties, int flags);

    void identify(@NonNull Account2 account, @NonNull AccountSettings customization);

    void onLogin(@NonNull String source, boolean connected, @Nullable String network, @Nullable String workId);

    void onLogout();

    void onRefresh();

    void onTimeSpent(long disconnectedMillis, long connectedMillis);

    void onAccountUpdate(@Nullable String phone, @Nullable String email, boolean deepLink);

    void onAvatarChange(@Nullable String outcome, boolean canceled);

    void onSignInMethod(@NonNull SignInMethod signInMethod);

    /** A sign-on link was sent; accountType is the plan of the account it was sent for. */
    void onInvite(@Nullable String value, @NonNull String inviteType, boolean forTrial, @Nullable AccountPlanSource.AccountPlan accountType);

    void flush();

    final class SinkUtils {
        private SinkUtils() {
        }

        /**
         * The properties as text for a sink with the given flags. MaskedValue entries are left out
         * for the general sink (DefaultAnalyticsEvent.DEFAULT_FLAG) and unwrapped for the others;
         * null values stay, to clear the property.
         */
        @NonNull
        public static Map<String, String> maskProperties(@NonNull Map<String, ?> properties, int flags) {
            boolean general = (flags & DefaultAnalyticsEvent.DEFAULT_FLAG) != 0;
            LinkedHashMap<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : properties.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof MaskedValue) {
                    if (general) continue;
                    value = ((MaskedValue) value).getValue();
                }
                result.put(entry.getKey(), value == null ? null : value.toString());
            }
            return result;
        }
    }
}
