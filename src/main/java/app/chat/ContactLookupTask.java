/*
 * Resolves contactId to a channel or conversation in the client's contact list. When one is found,
 * it schedules a SetChannelAlertRequest carrying flags, with a ChannelLookupCallback as the
 * callback. When none is found, it dispatches the fallback on the same scheduler instead.
 */
package app.chat;

import app.channel.Channel2;
import contacts.ContactList;
import app.core.Scheduler;
import app.core.TaskDispatcher;

/**
 * 查找联系人
 */
public final class ContactLookupTask implements Runnable {

    public ContactLookupTask(
            SessionManager client,
            String contactId,
            int flags,
            Scheduler scheduler,
            Runnable fallback) {
        this.client = client;
        this.contactId = contactId;
        this.flags = flags;
        this.scheduler = scheduler;
        // failure starts as null here and is handed on to the callback unchanged.
        this.failure = null;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        ContactList contacts = client.getContactList();
        Channel2 channel = contacts.findChannelOrConversation(contactId);
        if (channel != null) {
            SetChannelAlertRequest request = new SetChannelAlertRequest(client, channel, flags);
            request.schedule(scheduler, new ChannelLookupCallback(request, contacts, contactId, flags, failure, fallback));
        } else {
            // A missing contact is not treated as an error here; only the fallback runs.
            TaskDispatcher.dispatch(fallback, scheduler);
        }
    }

    public final Scheduler scheduler;
    public final SessionManager client;
    public final Runnable failure;
    public final Runnable fallback;
    public final String contactId;
    public final int flags;
}
