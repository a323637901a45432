/*
 * Adapts a sync progress listener to one of two targets chosen by kind. Completion goes to
 * SyncNotifier the same way for every kind. Progress either schedules a sleep timeout on a
 * SessionManager through its task queue or calls the relay server's timeout handler directly.
 */
package app.chat;

import app.connection.RelayServer;
import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class WrappedLongListener implements SyncController.ProgressListener {
    public final int kind;
    public final Object target;

    public WrappedLongListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onComplete(long j) {
        // Both branches do the same thing: the listener itself, not the target, is passed along
        // with the value.
        switch (this.kind) {
            case 0:
                SyncNotifier.notifyChanged(this, j);
                return;
            default:
                SyncNotifier.notifyChanged(this, j);
                return;
        }
    }

    @Override
    public final void onProgress(long j) {
        switch (this.kind) {
            case 0:
                SessionManager sessionManager = (SessionManager) this.target;
                // Kind 0 posts the call to the session through postTask instead of making it
                // immediately.
                sessionManager.postTask(() -> SessionManager.onSleepTimeout(sessionManager, j));
                return;
            default:
                RelayServer.onSnkaFailTimeout((RelayServer) this.target, j);
                return;
        }
    }
}
