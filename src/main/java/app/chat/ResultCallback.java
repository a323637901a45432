package app.chat;

public final class ResultCallback implements app.messaging.ResultCallback {
    public final MessageManager service;
    public final OutgoingMessage channel;

    public ResultCallback(MessageManager service, OutgoingMessage channel) {
        this.service = service;
        this.channel = channel;
    }

    @Override
    public final void onResult(boolean didSend, boolean didReply) {
        MessageManager service = this.service;
        OutgoingMessage channel = this.channel;
        int reason = 0;
        if (!didSend) {
            service.endOutgoingWithReason(channel, didReply ? 5 : reason);
        } else {
            channel.postRunnable(() -> {
                service.handleAck(channel);
            });
        }
    }
}
