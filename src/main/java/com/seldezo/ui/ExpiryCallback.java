/*
 * Deferred SyncController operation that hands the timestamp captured at construction to the
 * shared TimerManager's isComplete check when executed.
 */
package com.seldezo.ui;

import app.ui.SyncController;
import app.core2.TimerManager;

public final class ExpiryCallback implements SyncController.Operation {
    public final long timeStamp;

    public ExpiryCallback(long j) {
        this.timeStamp = j;
    }

    @Override
    public final void execute() {
        long j = this.timeStamp;
        TimerManager.getInstance().isComplete(j);
    }
}
