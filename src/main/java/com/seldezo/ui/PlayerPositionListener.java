/*
 * Relays progress and completion from a sync controller. Progress times go to the activity
 * transition tracker's timer handler, and completion positions go to SyncNotifier along with this
 * listener.
 */
package com.seldezo.ui;

import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class PlayerPositionListener implements SyncController.ProgressListener {

    public final ActivityTransitionTracker tracker;

    @Override
    public final void onComplete(long position) {
        SyncNotifier.notifyChanged(this, position);
    }

    @Override
    public final void onProgress(long time) {
        ActivityTransitionTracker.onTimerFired(this.tracker, time);
    }

    public PlayerPositionListener(ActivityTransitionTracker activityTransitionTracker) {
        this.tracker = activityTransitionTracker;
    }
}
