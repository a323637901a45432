/*
 * Rebuilds the queued-item state of chat entries from a sorted list of history items and asks the
 * session to refresh recipients when anything changed. The loader's session must still report this
 * task's history queue as its message log; if it does not, the task is stale and does nothing.
 * Queued flags are first cleared on all contacts, then each visible candidate is added to the
 * entry it resolves to in the contact list.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.request.RecipientSet;
import app.util2.SortedObjectList;

public final class ChannelUpdateTask implements Runnable {
    public final HistoryQueue historyQueue;
    public final ContactList list;
    public final HistoryLoader owner;
    public final SortedObjectList candidates;

    public ChannelUpdateTask(HistoryLoader loader, HistoryQueue historyQueue, ContactList contactList, SortedObjectList sortedObjectList) {
        this.owner = loader;
        this.historyQueue = historyQueue;
        this.list = contactList;
        this.candidates = sortedObjectList;
    }

    @Override
    public final void run() {
        boolean changed;
        HistoryLoader loader = this.owner;
        HistoryQueue historyQueue = this.historyQueue;
        ContactList contactList = this.list;
        SortedObjectList sortedObjectList = this.candidates;
        if (SessionManager.getMessageLog(loader.owner) != historyQueue) {
            return;
        }
        SortedObjectList contacts = contactList.getContactsView();
        // Clearing holds the contacts view lock; the candidate loop below runs outside it.
        synchronized (contacts) {
            changed = false;
            for (int i = 0; i < contacts.size(); i++) {
                changed |= ((ChatEntry) contacts.get(i)).clearQueued();
            }
        }
        int i2 = 0;

        for (; i2 < sortedObjectList.size(); i2++) {
            BaseItem item = (BaseItem) sortedObjectList.get(i2);
            if (item.isVisible()) {
                ChatEntry chatEntry = (ChatEntry) item.findEntry(contactList);
                if (chatEntry != null) {
                    changed |= chatEntry.addItem(item);
                }
            }
        }
        // changed ORs every clearQueued and addItem result, so a single true return is enough to
        // enqueue a RecipientSet; its last flag mirrors whether the connection state reports
        // locked.
        if (changed) {
            SessionManager session = loader.owner;
            session.enqueue(new RecipientSet(true, true, false, SessionManager.getConnectionState(session).isLocked()));
        }
    }
}
