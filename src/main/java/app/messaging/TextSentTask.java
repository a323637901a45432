/*
 * Defers a call to TextMessageSender.onTextSent, holding its ten arguments until a thread runs
 * this task.
 */
package app.messaging;

import app.channel.ChatUser;

import app.chat.SendTextTask;
import app.chat.TaskCallback;

import app.history2.MessageHistory;
import app.history2.SavedTrack;

/**
 * Captures every argument of TextMessageSender.onTextSent so the call can run later as a Runnable.
 */
public final class TextSentTask implements Runnable {
    public TextSentTask(SavedTrack track, MessageHistory history1, TextMessageSender sender,
        String tag, ChatUser user, String text, SendTextTask task, boolean urgent,
        boolean muted, TaskCallback callback) {
        this.track = track;
        this.history = history1;
        this.sender = sender;
        // Some fields are named unlike their parameters: tag is kept in name, urgent in encrypted
        // and muted in silent.
        this.name = tag;
        this.user = user;
        this.text = text;
        this.task = task;
        this.encrypted = urgent;
        this.silent = muted;
        this.callback = callback;
    }

    public final SavedTrack track;
    public final MessageHistory history;
    public final TextMessageSender sender;
    public final String name;
    public final ChatUser user;
    public final String text;
    public final SendTextTask task;
    public final boolean encrypted;
    public final boolean silent;
    public final TaskCallback callback;

    @Override
    public void run() {
        // Arguments go back in constructor order, so each reaches onTextSent in the position it
        // was passed.
        TextMessageSender.onTextSent(track, history, sender, name, user, text, task, encrypted, silent, callback);
    }
}
