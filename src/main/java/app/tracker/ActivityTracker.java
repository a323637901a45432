package app.tracker;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the app's screens through their lifecycle (SeldezoActivityBase reports each step), so the
 * app knows whether a screen is started or in front, which screens are busy, and whether it runs
 * in multi-window mode.
 */
public final class ActivityTracker {
    private int startedCount;
    private int resumedCount;
    private final Set<Activity> busy = new HashSet<>();
    private boolean multiWindowMode;
    private boolean active;

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    public void onActivityResumed(Activity activity) {
        resumedCount++;
        updateState();
    }

    public void onActivityPaused(Activity activity) {
        resumedCount = Math.max(0, resumedCount - 1);
        updateState();
    }

    public void onActivityStopped(Activity activity) {
        startedCount = Math.max(0, startedCount - 1);
    }

    public void onActivityDestroyed(Activity activity) {
        busy.remove(activity);
        updateState();
    }

    public void onBusyStarted(Activity activity) {
        busy.add(activity);
    }

    public void onBusyEnded(Activity activity) {
        busy.remove(activity);
    }

    // The app is active while a screen is in front or busy, or, in multi-window mode, while one is
    // started.
    public void updateState() {
        active = resumedCount > 0 || !busy.isEmpty() || (multiWindowMode && startedCount > 0);
    }

    public boolean isActive() {
        return active;
    }

    public int getStartedCount() {
        return startedCount;
    }

    public boolean isMultiWindowMode() {
        return multiWindowMode;
    }

    public void setMultiWindowMode(boolean value) {
        multiWindowMode = value;
    }
}
