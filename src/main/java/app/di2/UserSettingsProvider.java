/*
 * Dagger factory for ActivityTracker: get() forwards to provide(), which returns the object from
 * AppState.getLazyTimers().
 */
package app.di2;

import java.util.Objects;

import app.core2.AppState;
import app.tracker.ActivityTracker;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class UserSettingsProvider implements dagger.internal.Factory<ActivityTracker> {
    @Override
    public ActivityTracker get() {
        return provide();
    }

    public static ActivityTracker provide() {
        AppUiModule.Companion companion = AppUiModule.Companion;
        ActivityTracker tracker = AppState.getLazyTimers();
        // A null from AppState stops injection with a NullPointerException instead of handing null
        // to consumers.
        Objects.requireNonNull(tracker, "Cannot return null from a non-@Nullable @Provides method");
        return tracker;
    }
}
