/*
 * Records a failed disk read of a small or large image awaiting upload. It acts only if the
 * message log and account captured at creation still match the session manager's current ones, so
 * a task outliving a switch does nothing. Otherwise it sets an error upload status, writes
 * transfer status 5 with the device time to both the history store and the message log, and
 * notifies upload listeners.
 */
package app.chat;

import app.channel.ChatEntry;
import app.core.ServerClock;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.RemoteMedia;

public final class ReadFailureTask implements Runnable {
    public final ImageUploadCallback owner;
    public final HistoryQueue messageLog;
    public final String expectedAccount;
    public final String label;
    public final boolean isSmall;
    public final ChatEntry contact;
    public final RemoteMedia message;

    public ReadFailureTask(ImageUploadCallback owner, HistoryQueue messageLog, String expectedAccount, String label, boolean isSmall, ChatEntry contact, RemoteMedia message) {
        this.owner = owner;
        this.messageLog = messageLog;
        this.expectedAccount = expectedAccount;
        this.label = label;
        this.isSmall = isSmall;
        this.contact = contact;
        this.message = message;
    }

    @Override
    public final void run() {
        ImageUploadCallback outer = this.owner;
        HistoryQueue messageLog = this.messageLog;
        String expectedAccount = this.expectedAccount;
        String label = this.label;
        boolean isSmall = this.isSmall;
        ChatEntry contact = this.contact;
        BaseItem message = this.message;
        // The log is compared by reference, so a replaced log instance skips the update even if
        // its contents are equal.
        if (messageLog == SessionManager.getMessageLog(outer.owner) && expectedAccount.equals(outer.owner.getDraft())) {
            SessionManager.setUploadStatus(outer.owner, label, isSmall ? "failed to read small from disk" : "failed to read large from disk", true);
            long deviceTime = ServerClock.getDeviceTime();
            // The store and the in-memory log get the same status and timestamp, so the two agree.
            SessionManager.getHistoryStore(outer.owner).setTransferStatus(contact, message.getId(), 5, deviceTime);
            messageLog.updateMessageProgress(message, 5, deviceTime);
            SessionManager.notifyUploadChanged(outer.owner);
        }
    }
}
