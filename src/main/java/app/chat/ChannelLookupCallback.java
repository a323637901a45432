package app.chat;

import androidx.annotation.Nullable;

import app.channel.Channel2;
import contacts.ContactList;

/**
 * A channel's alert level request ended (ContactLookupTask): once the server took the level the
 * channel keeps it; otherwise the failure action runs (the fallback when none is given), which
 * puts the old level back on screen.
 */
final class ChannelLookupCallback implements Runnable {
    private final SetChannelAlertRequest request;
    private final ContactList contacts;
    private final String contactId;
    private final int level;
    @Nullable
    private final Runnable failure;
    @Nullable
    private final Runnable fallback;

    ChannelLookupCallback(SetChannelAlertRequest request, ContactList contacts, String contactId, int level,
            @Nullable Runnable failure, @Nullable Runnable fallback) {
        this.request = request;
        this.contacts = contacts;
        this.contactId = contactId;
        this.level = level;
        this.failure = failure;
        this.fallback = fallback;
    }

    @Override
    public void run() {
        if (request.isSucceeded()) {
            Channel2 channel = contacts.findChannelOrConversation(contactId);
            if (channel != null) {
                channel.setAlertLevel(level);
            }
            return;
        }
        Runnable action = (failure != null) ? failure : fallback;
        if (action != null) {
            action.run();
        }
    }
}
