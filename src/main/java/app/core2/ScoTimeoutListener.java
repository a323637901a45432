/*
 * Progress listener that runs the pending timeout task registered under an id and forwards
 * completion to SyncNotifier.
 */
package app.core2;

import java.util.Map;

import app.ui.AppGlobals;
import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class ScoTimeoutListener implements SyncController.ProgressListener {

    public ScoTimeoutListener(Map<Long, Runnable> pending) {
        this.pending = pending;
    }

    public final Map<Long, Runnable> pending;

    @Override
    public final void onComplete(long id) {
        SyncNotifier.notifyChanged(this, id);
    }

    @Override
    public final void onProgress(long id) {
        Runnable task;
        Map<Long, Runnable> pending = this.pending;
        synchronized (pending) {
            // Removing under the map's lock lets only one caller get a given task, so it runs at
            // most once, and it runs after the lock is released.
            task = pending.remove(id);
        }
        if (task != null) {
            AppGlobals.getLogSink().warn("(AUDIO) SCO timed out");
            task.run();
        }
    }
}
