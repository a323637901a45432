/*
 * SyncController operation that, when executed, calls onConnected on the wrapped outgoing message
 * with fixed arguments, mostly null, false or zero.
 */
package app.chat;

import app.ui.SyncController;

import app.chat.OutgoingMessage;

public final class SessionCallback implements SyncController.Operation {
    public final OutgoingMessage message;

    public SessionCallback(OutgoingMessage message) {
        this.message = message;
    }

    @Override
    public final void execute() {
        this.message.onConnected(null, null, false, true, null, 0L);
    }
}
