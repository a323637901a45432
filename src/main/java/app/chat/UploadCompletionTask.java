/*
 * Applies the result of a small or large image upload to the history store and the message log.
 * Like ReadFailureTask, it acts only if the captured message log and account are still current. It
 * then checks that the contact is still listed and active. On success it records the upload's
 * servers and id and passes the message to processRequest; on failure it records the error and
 * requeues the message. Each path sets the upload status shown for path, and the failure paths
 * also notify listeners.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;
import app.core.ServerClock;
import app.history2.HistoryQueue;
import app.history2.RemoteMedia;

public final class UploadCompletionTask implements Runnable {
    public final ImageUploadCallback owner;
    public final HistoryQueue messageLog;
    public final String expectedAccount;
    public final ContactList contacts;
    public final ChatEntry contact;
    public final ImageUploadTask upload;
    public final String path;
    public final boolean isSmall;
    public final RemoteMedia message;

    public UploadCompletionTask(ImageUploadCallback owner, HistoryQueue messageLog, String expectedAccount, ContactList contacts, ChatEntry contact, ImageUploadTask upload, String path, boolean isSmall, RemoteMedia message) {
        this.owner = owner;
        this.messageLog = messageLog;
        this.expectedAccount = expectedAccount;
        this.contacts = contacts;
        this.contact = contact;
        this.upload = upload;
        this.path = path;
        this.isSmall = isSmall;
        this.message = message;
    }

    @Override
    public final void run() {
        ImageUploadCallback outer = this.owner;
        HistoryQueue messageLog = this.messageLog;
        String expectedAccount = this.expectedAccount;
        ContactList contacts = this.contacts;
        ChatEntry contact = this.contact;
        ImageUploadTask upload = this.upload;
        String path = this.path;
        boolean isSmall = this.isSmall;
        RemoteMedia message = this.message;
        if (messageLog == SessionManager.getMessageLog(outer.owner) && expectedAccount.equals(outer.owner.getDraft())) {
            ChatEntry matched = contacts.getEntry(contact);
            // A missing or inactive contact ends the transfer with status 1, written under the
            // store's key for the message rather than the contact.
            if (matched == null || !matched.isActiveNow()) {
                SessionManager.setUploadStatus(outer.owner, path, "failed (contact not found)", true);
                long deviceTime = ServerClock.getDeviceTime();
                SessionManager.getHistoryStore(outer.owner).setTransferStatus(SessionManager.getHistoryStore(outer.owner).getKeyOf(message), message.getId(), 1, deviceTime);
                messageLog.updateMessageProgress(message, 1, deviceTime);
                SessionManager.notifyUploadChanged(outer.owner);
                return;
            }
            if (upload.isReady()) {
                SessionManager.setUploadStatus(outer.owner, path, isSmall ? "uploaded small" : "uploaded large", false);
                // A small upload records the servers and id the upload returned, while a large one
                // records the keywords and emergency id already held by the message. The stage
                // value written is 2 for small and 1 for large.
                String[] servers = isSmall ? upload.getServers() : message.getKeywords();
                String emergencyId = isSmall ? upload.getUploadId() : message.getEmergencyId();
                SessionManager.getHistoryStore(outer.owner).updateMediaResult(contact, message.getId(), servers, emergencyId, "image/jpeg", isSmall ? 2 : 1, 0);
                messageLog.setMediaTransferState(message, servers, emergencyId, "image/jpeg", isSmall ? 2 : 1, 0);
                SessionManager.processRequest(outer.owner, message);
                return;
            }
            // Failed.
            String error = upload.getError();
            SessionManager.setUploadStatus(outer.owner, path, (isSmall ? "failed to upload small (" : "failed to upload large (") + error + ')', true);
            // Only a large upload refused with "bad id" has its media state reset to stage 0,
            // keeping the message's own values and status, before it is requeued.
            if ("bad id".equals(error) && !isSmall) {
                SessionManager.getHistoryStore(outer.owner).updateMediaResult(contact, message.getId(), message.getKeywords(), message.getEmergencyId(), "image/jpeg", 0, message.getStatus());
                messageLog.setMediaTransferState(message, message.getKeywords(), message.getEmergencyId(), "image/jpeg", 0, message.getStatus());
            }
            // Every upload failure reaches this point and writes the same values to the store and
            // the log, so the two stay aligned.
            SessionManager.getHistoryStore(outer.owner).setMediaStatus(contact, message.getId(), outer.owner.isInitialized(), -1);
            messageLog.requeueMessage(message, outer.owner.isInitialized(), -1, true);
            SessionManager.notifyUploadChanged(outer.owner);
        }
    }
}
