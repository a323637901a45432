package app.chat;

import app.history2.HistoryQueue;
import app.ui.SyncController;
import app.ui.SyncNotifier;

/**
 * The history download throttle timer of a HistoryLoader: when it fires, the buffered items are
 * flushed if the timer is still the pending one.
 */
public final class ValueListener implements SyncController.ProgressListener {
    public final HistoryLoader loader;
    public final HistoryQueue queue;

    public ValueListener(HistoryLoader loader, HistoryQueue queue) {
        this.loader = loader;
        this.queue = queue;
    }

    @Override
    public final void onProgress(long value) {
        // The timer hands in its own id, the token HistoryLoader stored.
        HistoryLoader.flushIfCurrent(loader, queue, value);
    }

    @Override
    public final void onComplete(long value) {
        SyncNotifier.notifyChanged(this, value);
    }
}
