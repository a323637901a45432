/*
 * Detects when the app stays in the background and tells registered `ListCallback`s. `onStart`
 * arms a two-second timer through `TimerManager`, unless `onStop` set a one-shot skip flag first.
 * When the timer fires, `onTimerFired` marks the tracker as transitioning and posts work to the UI
 * runner. The next `onRefresh` then calls `onShow` on every listener and discards any pending
 * timer. `timerHandle` holds the pending timer id, with 0 meaning none, and every read or write of
 * it is guarded by locking on it.
 */
package com.seldezo.ui;

import java.util.ArrayList;

import app.core2.AppState;
import app.core2.TimerManager;
import androidx.annotation.NonNull;
import app.util2.DelayMillis;

public final class ActivityTransitionTracker
implements ItemListener2
{
    /**
     * There is a single shared tracker, and `ShareHelper2` registers itself here when constructed.
     */
    private static final ActivityTransitionTracker INSTANCE = new ActivityTransitionTracker();
    /**
     * This flag is set when the timer fires and cleared by the next `onRefresh`, which is also
     * when listeners get `onShow`.
     */
    private boolean transitioning;
    /**
     * This is a one-shot flag: `onStop` sets it, and the next `onStart` consumes it without arming
     * a timer.
     */
    private boolean ignoreNextBackground;
    private final DelayMillis timerHandle;
    private final ArrayList<ListCallback> listeners;

    public ActivityTransitionTracker() {
        this.listeners = new ArrayList<ListCallback>();
        this.timerHandle = new DelayMillis();
    }

    public static ActivityTransitionTracker getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onStart() {
        // An `onStop` before this call cancels exactly one `onStart`. The flag is reset here, so
        // the following `onStart` arms the timer as usual.
        if (this.ignoreNextBackground) {
            this.ignoreNextBackground = false;
            return;
        }
        DelayMillis delayMillis = this.timerHandle;
        synchronized (delayMillis) {
            // If a timer is already pending, this call does not start a second one. The first
            // timer's id stays in `timerHandle`.
            if (this.timerHandle.get() > 0L) {
                return;
            }
            // Listeners are notified unless onRefresh follows within two seconds
            this.timerHandle.set(TimerManager.getInstance().scheduleDelayed(2000L, 0L, new PlayerPositionListener(this), "activity transition timer"));
        }
    }

    public static void onTimerFired(ActivityTransitionTracker activityTransitionTracker, long timerId) {
        DelayMillis delayMillis = activityTransitionTracker.timerHandle;
        synchronized (delayMillis) {
            // The stored id may have been cleared by `onRefresh` or replaced by a newer timer. In
            // either case this firing is stale and ignored.
            if (activityTransitionTracker.timerHandle.get() != timerId) {
                return;
            }
            activityTransitionTracker.timerHandle.set(0L);
        }
        activityTransitionTracker.transitioning = true;
        // The follow-up work is posted to the UI runner with priority 0, rather than being done
        // here on the timer's thread.
        AppState.getUiRunner().postWithPriority(new DialogTaskRunnable(activityTransitionTracker, 0), 0);
    }

    /**
     * Calls `onHide` on each registered listener, in the order they were added.
     */
    public static void notifyListenersHidden(ActivityTransitionTracker activityTransitionTracker) {
        for (ListCallback listCallback : activityTransitionTracker.listeners) {
            listCallback.onHide();
        }
    }

    @Override
    public final void onStop() {
        // This only sets the skip flag. No timer is touched.
        this.ignoreNextBackground = true;
    }

    @Override
    public final void onRefresh() {
        // The transitioning flag is cleared before the listeners are called, so each `onShow` is
        // delivered once per transition.
        if (this.transitioning) {
            this.transitioning = false;
            for (ListCallback listCallback : this.listeners) {
                listCallback.onShow();
            }
        }
        DelayMillis delayMillis = this.timerHandle;
        synchronized (delayMillis) {
            // A handle of 0 means no timer is pending, so there is nothing to discard.
            if (this.timerHandle.get() == 0L) {
                return;
            }
            // The pending id is handed to `TimerManager.isComplete`, and the handle is then
            // zeroed. A later `onTimerFired` carrying that id will therefore fail the id check.
            TimerManager.getInstance().isComplete(this.timerHandle.get());
            this.timerHandle.set(0L);
        }
    }

    @Override
    public final boolean isActive() {
        return this.transitioning;
    }

    @Override
    public final void onItemAdded(@NonNull ListCallback listCallback) {
        // Adding the same callback twice has no effect, so each listener receives at most one
        // `onShow` and one `onHide` per event.
        if (this.listeners.contains(listCallback)) {
            return;
        }
        this.listeners.add(listCallback);
    }

    @Override
    public final void onItemRemoved(@NonNull ListCallback listCallback) {
        this.listeners.remove(listCallback);
    }
}
