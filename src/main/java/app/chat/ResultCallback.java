/*
 * Routes one outgoing message's send result back to MessageManager. A failed send ends the message
 * with reason 5 if a reply came and 0 otherwise. A successful send runs handleAck through
 * message.postRunnable.
 */
package app.chat;

public final class ResultCallback implements app.messaging.ResultCallback {
    public final MessageManager service;
    public final OutgoingMessage message;

    public ResultCallback(MessageManager service, OutgoingMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void onResult(boolean didSend, boolean didReply) {
        MessageManager service = this.service;
        OutgoingMessage message = this.message;
        int reason = 0;
        if (!didSend) {
            service.endOutgoingWithReason(message, didReply ? 5 : reason);
        } else {
            message.postRunnable(() -> {
                service.handleAck(message);
            });
        }
    }
}
