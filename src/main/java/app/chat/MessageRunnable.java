/*
 * Defers one of two static calls. The constructor picks kind and stores a target and its
 * arguments, then run casts them back and calls AdhocConversationHandler.finishRename for kind 0
 * or SessionManager.deleteLatestImage for any other kind.
 */
package app.chat;

import app.channel.Channel2;
import app.channel.AdhocChat;
import app.history2.HistoryQueue;

public final class MessageRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object arg2;
    public final String name;


    /**
     * The channel parameter goes into name and the name parameter into arg. Run reads them from
     * the same slots, so finishRename gets channel, then callback, then name.
     */
    public MessageRunnable(AdhocConversationHandler self, String channel, AdhocChat callback, String name) {
        this.kind = 0;
        this.target = self;
        this.name = channel;
        this.arg2 = callback;
        this.arg = name;
    }


    public MessageRunnable(SessionManager self, Channel2 chat, HistoryQueue history, String io) {
        this.kind = 1;
        this.target = self;
        this.arg = chat;
        this.arg2 = history;
        this.name = io;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdhocConversationHandler.finishRename((AdhocConversationHandler)this.target, this.name, (AdhocChat)this.arg2, (String)this.arg);
                break;
            default:
                SessionManager.deleteLatestImage((SessionManager)this.target, (Channel2)this.arg, (HistoryQueue)this.arg2, this.name);
        };
    }


}
