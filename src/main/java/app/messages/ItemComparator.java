/*
 * Orders chat items and ad-hoc chats newest first, breaking ties by id or name.
 */
package app.messages;

import app.channel.AdhocChat;
import app.core.BaseComparator;
import app.util2.StringUtils;

public final class ItemComparator extends BaseComparator {
    private static ItemComparator instance;

    /**
     * Lazily creates the single shared instance on the first call and returns it after that.
     */
    public static BaseComparator getInstance() {
        if (instance == null) {
            instance = new ItemComparator();
        }

        return instance;
    }

    /**
     * ChatItems supply time and id, and AdhocChats supply invitedOn and name; anything else,
     * including null, counts as time 0 with a null key.
     */
    @Override
    public final int compare(Object e1, Object e2) {
        long t1 = 0, t2 = 0;
        String id1 = null, id2 = null;

        if (e1 instanceof ChatItem) {
            final ChatItem item = (ChatItem) e1;
            t1 = item.getTime();
            id1 = item.getId();
        } else if (e1 instanceof AdhocChat) {
            final AdhocChat item = (AdhocChat) e1;
            t1 = item.getInvitedOn();
            id1 = item.getName();
        }

        if (e2 instanceof ChatItem) {
            final ChatItem item = (ChatItem) e2;
            t2 = item.getTime();
            id2 = item.getId();
        } else if (e2 instanceof AdhocChat) {
            final AdhocChat chat = (AdhocChat) e2;
            t2 = chat.getInvitedOn();
            id2 = chat.getName();
        }

        // sort by newest
        if (t1 > t2)
            return -1;
        // Times 200 and 100 return -1, so the 200 entry comes first; equal times fall through to
        // StringUtils.compareText on the ids.
        if (t1 < t2)
            return 1;

        // sort by id
        return StringUtils.compareText(id1, id2);
    }

    private ItemComparator() {}
}
