package app.chat;

import app.ui.SyncController;

import app.chat.OutgoingMessage;

public final class SessionCallback implements SyncController.Operation {
    public final OutgoingMessage session;

    public SessionCallback(OutgoingMessage session) {
        this.session = session;
    }

    @Override
    public final void execute() {
        // Reports a connection with no details: every reference is null, the time is 0, and the
        // two flags are false and then true.
        this.session.onConnected(null, null, false, true, null, 0L);
    }
}
