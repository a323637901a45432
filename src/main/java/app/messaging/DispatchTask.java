/*
 * Defers a call to MessageSender.handleSendResult, capturing its ten arguments for a later run on
 * any thread.
 */
package app.messaging;

import app.channel.ChatUser;

import app.chat.SendAlertTask;
import app.chat.StatusListener;

import app.history2.DownloadTask;
import app.history2.MessageHistory;

public final class DispatchTask implements Runnable {

    // Constructor.
    public DispatchTask(DownloadTask download, MessageHistory history2, MessageSender sender,
        String tag, ChatUser user, SendAlertTask task, String text, boolean urgent,
        boolean muted, StatusListener callback) {
        this.download = download;
        this.history = history2;
        this.sender = sender;
        // Several fields are named unlike their parameters: tag is kept in text, text in key,
        // urgent in alternate and muted in urgent.
        this.text = tag;
        this.user = user;
        this.alertTask = task;
        this.key = text;
        this.alternate = urgent;
        this.urgent = muted;
        this.listener = callback;
    }

    public final DownloadTask download;
    public final MessageHistory history;
    public final MessageSender sender;
    public final StatusListener listener;
    public final String text;
    public final String key;
    public final boolean alternate;
    public final boolean urgent;
    public final ChatUser user;
    public final SendAlertTask alertTask;

    @Override
    public void run() {
        // Arguments pass back in constructor order, so position, not field name, decides what
        // handleSendResult receives.
        MessageSender.handleSendResult(download, history, sender, text, user, alertTask, key, alternate, urgent, listener);
    }
}
