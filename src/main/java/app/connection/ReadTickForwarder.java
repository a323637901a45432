package app.connection;

import app.ui.SyncController;
import app.ui.SyncNotifier;

/**
 * Sends the rlka keep-alive when its timer fires.
 */
final class ReadTickForwarder implements SyncController.ProgressListener {
    private final RelayServer server;

    ReadTickForwarder(RelayServer server) {
        this.server = server;
    }

    @Override
    public final void onProgress(long generation) {
        RelayServer.triggerRlka(server, generation);
    }

    @Override
    public final void onComplete(long generation) {
        SyncNotifier.notifyChanged(this, generation);
    }
}
