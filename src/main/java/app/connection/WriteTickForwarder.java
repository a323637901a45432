package app.connection;

import app.ui.SyncController;
import app.ui.SyncNotifier;

/**
 * Runs the snka keep-alive when its timer fires.
 */
final class WriteTickForwarder implements SyncController.ProgressListener {
    private final RelayServer server;

    WriteTickForwarder(RelayServer server) {
        this.server = server;
    }

    @Override
    public final void onProgress(long generation) {
        RelayServer.onSnkaTimer(server, generation);
    }

    @Override
    public final void onComplete(long generation) {
        SyncNotifier.notifyChanged(this, generation);
    }
}
