/*
 * Schedules a single wake-up for the recents list from the age of the watched channel's last
 * message, and notifies a weakly held listener on the UI runner when the wake-up fires.
 * setChannelSource computes a target time, and runRecentsUpdate turns it into a TimerManager
 * timer. onProgress is the firing side; it clears all timing state before notifying. fireTime
 * holds a target not yet backed by a timer, lastFireTime holds the target of the live timer, and
 * timerId holds that timer's id or -1. The lock guards these fields.
 */
package com.seldezo.ui;

import android.os.SystemClock;

import androidx.annotation.Nullable;
import app.contacts.model.ContactBase;
import app.core.ServerClock;
import app.core2.AppState;
import app.core2.TimerManager;
import app.messages.IntervalTable;
import app.ui.SyncController;
import app.ui.SyncNotifier;

import java.lang.ref.WeakReference;

public final class RecentsUpdateTimer implements SyncController.ProgressListener {
    @Nullable
    private WeakReference<RecentsListener> callbackRef;
    @Nullable
    private ContactBase channel;
    private long fireTime;
    private long lastFireTime;
    private long timerId;
    private final Object lock = new Object();

    public RecentsUpdateTimer() {
        this.timerId = -1L;
    }

    public interface RecentsListener {
        void onRecentsUpdate();
    }

    /**
     * Runs with the lock held, as setChannelSource does.
     */
    private void scheduleRecentsTimer() {
        long lastMessageTime;
        if (this.channel == null) {
            lastMessageTime = 0L;
        } else {
            long deviceTime = ServerClock.getDeviceTime();
            lastMessageTime = this.channel.getTimestamp();
            long delay = IntervalTable.millisUntilNextInterval(deviceTime - lastMessageTime);
            // Example: if millisUntilNextInterval returns 30000 and elapsedRealtime is 1234567,
            // the sum 1264567 rounds up to 1265000.
            long now = SystemClock.elapsedRealtime();
            // round the next update up to a whole second
            lastMessageTime = ((now + delay + 999) / 1000) * 1000;
        }

        // A zero target, as when no channel is set, cancels any timer and resets both target
        // fields.
        if (lastMessageTime == 0L) {
            this.cancelRecentsTimer();
            return;
        }
        // An unchanged target, whether still pending or already backing the live timer, schedules
        // nothing new.
        if (lastMessageTime == this.fireTime) {
            return;
        }
        if (lastMessageTime == this.lastFireTime) {
            return;
        }

        if (this.timerId != -1L) {
            this.cancelRecentsTimer();
        }

        // When a target was already pending, only the field is updated, because runRecentsUpdate
        // rereads fireTime under the lock on each pass.
        boolean wasSet = this.fireTime != 0L;
        this.fireTime = lastMessageTime;

        if (wasSet) {
            return;
        }

        TimerManager.getInstance().runOperation(() -> runRecentsUpdate(this), "start recents timer");
    }

    /**
     * Loops until it either fires the update at once for a target already due or registers a timer
     * for a target that stayed unchanged. It returns quietly when no target is pending.
     */
    public static void runRecentsUpdate(RecentsUpdateTimer self) {
        while (true) {
            boolean expired = false;
            long targetTime;
            long delay;
            synchronized (self.lock) {
                if (self.fireTime == 0L) {
                    return;
                }
                int none = ServerClock.NONE;
                long now = SystemClock.elapsedRealtime();
                targetTime = self.fireTime;
                // A due target fires right away through onProgress(-1), which passes that method's
                // id check only while no timer id is stored.
                if (targetTime <= now) {
                    self.fireTime = 0L;
                    expired = true;
                    delay = 0L;
                    targetTime = 0L;
                } else {
                    delay = targetTime - now;
                }
            }
            if (expired) {
                self.onProgress(-1L);
                return;
            }

            // Adds 20 ms to the remaining delay, so the timer is due slightly after the target
            // time.
            long timerId = TimerManager.getInstance().scheduleDelayed(delay + 20L, 0L, self, "recents update timer");

            // keep the timer only if the target did not change meanwhile; otherwise cancel it and retry
            synchronized (self.lock) {
                if (targetTime == self.fireTime && targetTime > SystemClock.elapsedRealtime()) {
                    self.timerId = timerId;
                    self.fireTime = 0L;
                    // Recording the target as lastFireTime lets scheduleRecentsTimer ignore a
                    // repeat of the same target.
                    self.lastFireTime = targetTime;
                    return;
                }
            }
            TimerManager.getInstance().isComplete(timerId);
        }
    }

    /**
     * Runs with the lock held. The old timer is stopped through a TimerManager operation, and both
     * target fields are reset so the next schedule starts from scratch.
     */
    private void cancelRecentsTimer() {
        long currentTimerId = this.timerId;
        this.timerId = -1L;
        if (currentTimerId != -1L) {
            TimerManager.getInstance().runOperation(new ExpiryCallback(currentTimerId), "stop recents timer");
        }
        this.fireTime = 0L;
        this.lastFireTime = 0L;
    }

    @Override
    public final void onProgress(long timerId) {
        RecentsListener callback;
        synchronized (this.lock) {
            long currentTimerId = this.timerId;
            // A callback for a timer other than the stored one is dropped. It goes ahead when the
            // ids match or when no id is stored.
            if (currentTimerId != timerId && currentTimerId != -1L) {
                return;
            }

            this.timerId = -1L;

            this.fireTime = 0L;
            this.lastFireTime = 0L;

            // With no channel the state is still reset, but no listener is notified.
            if (this.channel == null) {
                return;
            }

            if (this.callbackRef != null) {
                callback = this.callbackRef.get();
            } else {
                callback = null;
            }
        }

        // The listener is read under the lock but notified outside it, posted with code 3 on the
        // UI runner.
        if (callback != null) {
            AppState.getUiRunner().post(new ActionRunnable5(callback, 3));
        }
    }

    @Override
    public final void onComplete(long timerId) {
        SyncNotifier.notifyChanged(this, timerId);
    }

    public final void setCallback(@Nullable RecentsListener callback) {
        synchronized (this.lock) {
            this.callbackRef = callback != null ? new WeakReference<>(callback) : null;
        }
    }

    /**
     * A null source cancels everything; a new source reschedules from its latest timestamp.
     */
    public final void setChannelSource(ContactBase source) {
        synchronized (this.lock) {
            this.channel = source;
            if (source == null) {
                this.cancelRecentsTimer();
            } else {
                this.scheduleRecentsTimer();
            }
        }
    }

    /**
     * Unlike setChannelSource(null), this also drops the listener.
     */
    public final void clear() {
        synchronized (this.lock) {
            this.channel = null;
            this.callbackRef = null;
            this.cancelRecentsTimer();
        }
    }
}
