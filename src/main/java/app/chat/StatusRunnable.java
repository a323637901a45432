/*
 * Sends recipient status for a message once it is confirmed on its chat entry. The task acts only
 * if the loader's owner still uses the same history queue. It then looks up the message's chat
 * entry in the conversation and, when the condition below holds, sends a RecipientSet built from
 * the owner's current connection state.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;

import app.history2.HistoryQueue;
import app.history3.Message2;

import app.request.RecipientSet;

public final class StatusRunnable implements Runnable {
    public final ContactList conversation;
    public final HistoryQueue messageLog;
    public final Message2 message;
    public final HistoryLoader loader;

    public StatusRunnable(HistoryLoader historyLoader, HistoryQueue historyQueue, Message2 message, ContactList contactList) {
        this.loader = historyLoader;
        this.messageLog = historyQueue;
        this.message = message;
        this.conversation = contactList;
    }

    @Override
    public final void run() {
        // The identity check drops this task when the owner's message log has been replaced since
        // the task was queued.
        if (SessionManager.getMessageLog(this.loader.owner) == this.messageLog) {
            // If the message has no chat entry in this conversation, nothing is sent.
            ChatEntry chatEntry = (ChatEntry) this.message.findContact(this.conversation);
            if (chatEntry != null) {
                boolean isEncrypted = this.message.isEncrypted();
                // An unencrypted message is sent only while it is still queued. An encrypted one
                // is sent only when addItem reports success.
                if ((!isEncrypted && chatEntry.containsItem(this.message)) || (isEncrypted && chatEntry.addItem(this.message))) {
                    SessionManager owner = this.loader.owner;
                    owner.sendRecipients(new RecipientSet(true, chatEntry, false, SessionManager.getConnectionState(owner).getState()));
                }
            }
        }
    }
}
