/*
 * Holds every argument of ImageMessageHandler.updateHistory so that call can run later, on
 * whatever thread executes this Runnable.
 */
package app.messaging;

import app.channel.ChatEntry;

import app.history2.MessageHistory;
import app.history2.RemoteMedia;

import app.message.MediaMessage;

import app.util2.BooleanHolder;

public final class CallbackTask implements Runnable {
    public CallbackTask(String text, MessagingContext context, ChatEntry e, MessageHistory mh,
        RemoteMedia remaining, MediaMessage m, BooleanHolder holder, ImageMessageHandler h,
            String tag) {
        this.text = text;
        this.context = context;
        this.entry = e;
        this.history = mh;
        // The remaining argument is stored as media and holder as flag; run passes them in
        // constructor order.
        this.media = remaining;
        this.message = m;
        this.flag = holder;
        this.handler = h;
        this.tag = tag;
    }

    public final String text;
    public final MessagingContext context;
    public final ChatEntry entry;
    public final MessageHistory history;
    public final RemoteMedia media;
    public final MediaMessage message;
    public final BooleanHolder flag;
    public final ImageMessageHandler handler;
    public final String tag;

    @Override
    public void run() {
        // Nothing is done beyond this static call; any result or failure is left to updateHistory.
        ImageMessageHandler.updateHistory(text, context, entry, history, media, message, flag, handler, tag);
    }
}
