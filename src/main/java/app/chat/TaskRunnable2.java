/*
 * Defers one of two static calls. The constructor sets kind and stores the target, request, chat
 * and channel name, then run calls AdhocConversationHandler.finishLeave for kind 0 or
 * SessionManager.removeAdmin for any other kind.
 */
package app.chat;

import app.channel.AdhocChat;
import app.channel.Channel2;

public final class TaskRunnable2 implements Runnable {
    /**
     * The SessionManager constructor sets 1 and the handler constructor sets 0, the reverse of
     * their order in the file. The casts in run depend on that pairing.
     */
    public final int kind;
    public final Object target;
    public final SendWorker arg;
    public final Channel2 chat;
    public final String name;


    public TaskRunnable2(SessionManager self, ChannelModerationRequest request, Channel2 chat, String channel) {
        this.kind = 1;
        this.target = self;
        this.arg = request;
        this.chat = chat;
        this.name = channel;
    }


    public TaskRunnable2(AdhocConversationHandler self, String channel, LeaveConversationRequest request, AdhocChat chat) {
        this.kind = 0;
        this.target = self;
        this.name = channel;
        this.arg = request;
        this.chat = chat;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdhocConversationHandler.finishLeave((AdhocConversationHandler)this.target, this.name, (LeaveConversationRequest)this.arg, (AdhocChat)this.chat);
                break;
            default:
                SessionManager.removeAdmin((SessionManager)this.target, (ChannelModerationRequest)this.arg, this.chat, this.name);
        };
    }


}
