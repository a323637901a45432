package app.tracker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Counts the app's screens through their lifecycle (SeldezoActivityBase reports each step), so the
 * app knows whether a screen is started or in front, which screens are busy, and whether it runs
 * in multi-window mode. Listeners hear when the app moves between foreground and background and
 * when its screens are shown or hidden.
 */
public final class ActivityTracker {
    private int startedCount;
    private int resumedCount;
    private final Set<Activity> busy = new HashSet<>();
    private final List<AppStateListener> listeners = new ArrayList<>();
    private boolean multiWindowMode;
    private boolean active;

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            notifyVisibility(true);
        }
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
        if (startedCount == 0) {
            notifyVisibility(false);
        }
        updateState();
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
        updateState();
    }

    // The app is active while a screen is in front or busy, or, in multi-window mode, while one is
    // started. Listeners hear each change.
    public void updateState() {
        boolean value = resumedCount > 0 || !busy.isEmpty() || (multiWindowMode && startedCount > 0);
        if (value == active) {
            return;
        }
        active = value;
        AppVisibility visibility = getVisibility();
        for (AppStateListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(visibility);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * No screen is in front or busy.
     */
    public boolean isIdle() {
        return !active;
    }

    public AppVisibility getVisibility() {
        return active ? AppVisibility.Foreground : AppVisibility.Background;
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

    public void addListener(AppStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyVisibility(boolean visible) {
        for (AppStateListener listener : new ArrayList<>(listeners)) {
            listener.onVisibilityChanged(visible);
        }
    }
}
