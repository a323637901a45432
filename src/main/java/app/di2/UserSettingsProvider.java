package app.di2;

import java.util.Objects;

import app.core2.AppState;
import app.tracker.ActivityTracker;

@g9.c_2
@g9.j_2
@g9.k_2
public final class UserSettingsProvider implements g9.e_2<ActivityTracker> {
    public static ActivityTracker provide() {
        AppUiModule.Companion companion = AppUiModule.Companion;
        ActivityTracker tracker = AppState.getLazyTimers();
        // A null from AppState.getLazyTimers() throws here, so consumers never receive null.
        Objects.requireNonNull(tracker, "Cannot return null from a non-@Nullable @Provides method");
        return tracker;
    }
}
