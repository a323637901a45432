package app.chat;

import androidx.annotation.Nullable;

import app.message.BaseMessage;
import contacts.ContactList;

/**
 * Decides whether a message that came in is taken: nothing is taken from a channel the user has
 * blocked. Handed out by SessionManager.getRecentCallAlertFilter (the messaging context's client).
 */
public final class Reply {
    private final ContactList contacts;

    Reply(ContactList contacts) {
        this.contacts = contacts;
    }

    /**
     * Why a message of the command from the contact is refused, or null when it is taken.
     */
    @Nullable
    public String rejectReason(String contactId, String command) {
        return contacts.isChannelBlocked(contactId) ? "blocked" : null;
    }

    public boolean accepts(BaseMessage message) {
        return rejectReason(message.getContact().getId(), null) == null;
    }
}
