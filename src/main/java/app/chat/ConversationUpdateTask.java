/*
 * Applies one batch of created, modified and deleted history items for a HistoryLoader. Nothing
 * happens unless the queue captured at construction is still the owner's current message log. The
 * batch is first dispatched as channel updates and an ItemGroup, and each added item that resolves
 * to an entry then raises a push notification. Finally each entry's held flagged items are
 * reconciled with the batch, and every entry whose set changed is dispatched once in a
 * RecipientSet.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.util2.ListUtils;
import app.request.ItemGroup;
import app.request.RecipientSet;
import app.notification.NotificationItem;

import java.util.ArrayList;

public final class ConversationUpdateTask implements Runnable {
    public ConversationUpdateTask(HistoryLoader reference, HistoryQueue nw,
                                       Object[] creations, Object[] updates, Object[] deletions,
                                       ContactList conversation) {
        parent = reference;
        tracker = nw;
        created = creations;
        modified = updates;
        deleted = deletions;
        list = conversation;
    }

    private final ContactList list;
    private final HistoryLoader parent;
    private final HistoryQueue tracker;
    private final Object[] created;
    private final Object[] modified;
    private final Object[] deleted;

    @Override
    public final void run() {
        final HistoryLoader outer = parent;
        final HistoryQueue queue = tracker;
        final Object[] additions = created;
        final Object[] modifications = modified;
        final Object[] removals = deleted;
        final ContactList conversation = list;
        // Skips a batch built for a queue that has since been replaced.
        if (queue == SessionManager.getMessageLog(outer.owner)) {
            if ((additions != null) || (modifications != null))
                SessionManager.dispatchChannelUpdates(outer.owner, additions, modifications);
            // The ItemGroup is dispatched even when all three arrays are null.
            outer.owner.dispatch(new ItemGroup(removals, additions, modifications));

            // collect the entries whose queued items changed
            ArrayList<Contact> _list = null;

            if (additions != null) {
                final ChatListener listener = AppState.getPushHandler();
                final String accountName = outer.owner.getCurrentUser().getDisplayName();
                for (Object o : additions) {
                    BaseItem chatItem = (BaseItem) o;
                    ChatEntry entry = chatItem.findEntry(conversation);
                    if (entry != null) {
                        // Notifications need an account display name and a recipient; an entry
                        // with a count of 0 gets a status change, otherwise the item is delivered
                        // as a message.
                        if (accountName != null) {
                            final String channel = chatItem.getRecipient();
                            if (channel != null)
                                if (entry.getCount() == 0)
                                    listener.onStatusChanged(channel,
                                            entry.isPrivate(), accountName);
                                else {
                                    listener.onMessage(new NotificationItem(chatItem.getType(),
                                                    chatItem.getAuthor(), chatItem.getTimeSentMs(),
                                                    chatItem.getText(), AppState.getLanguageManager(),
                                                    chatItem.getId()),
                                            channel, accountName);
                                }
                        }

                        // Only flagged added items touch the entry's held items.
                        if (!chatItem.isFlagged()) continue;

                        // containsItem is read before removeItem because after removal it could no
                        // longer tell whether the entry changed.
                        final boolean held = entry.containsItem(chatItem);
                        entry.removeItem(chatItem);
                        // The entry is collected only if it contained the item before
                        // removeItem.
                        if (held) {
                            if (_list == null)
                                _list = new ArrayList<>();
                            // addUnique with the id comparator keeps an entry touched by several
                            // items in the list once.
                            ListUtils.addUnique(ContactList.idComparator(), _list, entry);
                        }
                    }
                }
            }

            if (removals != null)
                for (Object o : removals) {
                    BaseItem chatItem = (BaseItem) o;
                    // Only flagged deleted items are offered back to their entry.
                    if (!chatItem.isFlagged()) continue;

                    ChatEntry entry = chatItem.findEntry(conversation);
                    // The entry is collected only when addItem reports a change.
                    if ((entry == null) || !entry.addItem(chatItem)) continue;

                    if (_list == null) _list = new ArrayList<>();
                    ListUtils.addUnique(ContactList.idComparator(), _list, entry);
                }

            if (modifications != null)
                for (Object o : modifications) {
                    BaseItem chatItem = (BaseItem) o;
                    // Hidden modified items are skipped entirely.
                    if (chatItem.isHidden()) continue;

                    ChatEntry entry = chatItem.findEntry(conversation);
                    if (entry == null) continue;

                    // Flagged items are added to the queue. Unflagged ones are removed and collect
                    // the entry only if it held them.
                    boolean changed = (chatItem.isFlagged() ?
                            entry.addItem(chatItem) : entry.containsItem(chatItem));
                    if (changed && !chatItem.isFlagged())
                        entry.removeItem(chatItem);
                    if (changed) {
                        if (_list == null)
                            _list = new ArrayList<>();
                        ListUtils.addUnique(ContactList.idComparator(), _list, entry);
                    }
                }

            // The owner's current connection mode is sent along with the collected entries.
            if (_list != null)
                outer.owner.dispatch(new RecipientSet(true,
                        _list, false, SessionManager.getConnectionState(outer.owner).getMode()));
        }
    }
}
