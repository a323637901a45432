/*
 * Orders contact list entries of several shapes for display. compare first reduces each side to
 * one set of keys. List rows (ContactRowBinder) supply item type, stable id, status, name and
 * contact. A bare ChatEntry is its own contact and gets an item type and id of -1. Null and other
 * objects get neutral defaults. The keys are then compared in a fixed priority, and the first
 * difference decides; a negative result puts the left side first.
 */
package com.seldezo.ui;

import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.contacts.model.Contact;
import app.core.BaseComparator;
import app.util2.StringUtils;

/**
 * Orders contact rows by, in priority: request headers (ContactRequestRow) first, notifications first, online first, open
 * first, item type then stable id ascending, kind-specific status groups (grouped mode only), job
 * title when enabled, then display name.
 */
final class ContactSortComparator2 extends BaseComparator {
    /**
     * Set only by the no-argument constructor, which also clears the other flags. Flat sorting
     * therefore skips kind grouping and uses only row class, item type, stable id and name.
     */
    private final boolean flat;
    /**
     * Within kinds 1 (which includes 3) and 4, puts status 2 or 6 ahead of other statuses.
     */
    private final boolean byState;
    /**
     * When false, isOpen and isOnline stay false on both sides, so presence never decides the
     * order.
     */
    private final boolean byPresence;
    /**
     * Job titles are read only from ChatUser contacts; every other entry counts as having no
     * title.
     */
    private final boolean byJobTitle;

    public ContactSortComparator2() {
        this.flat = true;
        this.byState = false;
        this.byPresence = false;
        this.byJobTitle = false;
    }

    public ContactSortComparator2(boolean byState, boolean byPresence, boolean byJobTitle) {
        this.flat = false;
        this.byState = byState;
        this.byPresence = byPresence;
        this.byJobTitle = byJobTitle;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        boolean isRequestRow;
        boolean isNotification;
        long itemType;
        long stableId;
        int status;
        Contact contact;
        boolean isOpen;
        boolean isOnline;
        String name;
        String jobTitle;
        // Extract the left side's keys. Every branch sets every key, so the comparisons below need
        // no further null checks.
        if (left != null) {
            isRequestRow = left instanceof ContactRequestRow;
            isNotification = left instanceof NotificationItem;
            if (left instanceof ContactRowBinder) {
                ContactRowBinder listItem = (ContactRowBinder) left;
                itemType = listItem.getItemType();
                stableId = listItem.getStableId();
                status = listItem.status;
                name = listItem.displayName;
                contact = listItem.item;
            } else if (left instanceof ChatEntry) {
                ChatEntry chatEntry = (ChatEntry) left;
                contact = chatEntry;
                status = chatEntry.getStatus();
                name = ContactTileBinder.getDisplayName(chatEntry, null);
                itemType = -1L;
                stableId = -1L;
            } else {
                contact = null;
                name = "";
                itemType = -1L;
                stableId = -1L;
                status = 0;
            }
            if (this.byPresence && contact != null) {
                isOpen = contact.isOpen();
                isOnline = contact.isOnlineNow();
            } else {
                isOpen = false;
                isOnline = false;
            }
            if (this.byJobTitle && contact instanceof ChatUser) {
                jobTitle = ((ChatUser) contact).getJobTitle();
            } else {
                jobTitle = "";
            }
        } else {
            contact = null;
            jobTitle = "";
            name = "";
            isOpen = false;
            isOnline = false;
            isRequestRow = false;
            isNotification = false;
            itemType = -1L;
            stableId = -1L;
            status = 0;
        }
        boolean isRequestRow2;
        boolean isNotification2;
        long itemType2;
        long stableId2;
        int status2;
        Contact contact2;
        boolean isOpen2;
        boolean isOnline2;
        String name2;
        String jobTitle2;
        // The right side is reduced the same way.
        if (right != null) {
            isRequestRow2 = right instanceof ContactRequestRow;
            isNotification2 = right instanceof NotificationItem;
            if (right instanceof ContactRowBinder) {
                ContactRowBinder listItem2 = (ContactRowBinder) right;
                itemType2 = listItem2.getItemType();
                stableId2 = listItem2.getStableId();
                status2 = listItem2.status;
                name2 = listItem2.displayName;
                contact2 = listItem2.item;
            } else if (right instanceof ChatEntry) {
                ChatEntry chatEntry2 = (ChatEntry) right;
                contact2 = chatEntry2;
                status2 = chatEntry2.getStatus();
                name2 = ContactTileBinder.getDisplayName(chatEntry2, null);
                itemType2 = -1L;
                stableId2 = -1L;
            } else {
                contact2 = null;
                name2 = "";
                itemType2 = -1L;
                status2 = 0;
                stableId2 = -1L;
            }
            if (this.byPresence && contact2 != null) {
                isOpen2 = contact2.isOpen();
                isOnline2 = contact2.isOnlineNow();
            } else {
                isOnline2 = false;
                isOpen2 = false;
            }
            if (this.byJobTitle && contact2 instanceof ChatUser) {
                jobTitle2 = ((ChatUser) contact2).getJobTitle();
            } else {
                jobTitle2 = "";
            }
        } else {
            contact2 = null;
            jobTitle2 = "";
            name2 = "";
            isOpen2 = false;
            isNotification2 = false;
            isRequestRow2 = false;
            isOnline2 = false;
            status2 = 0;
            itemType2 = -1L;
            stableId2 = -1L;
        }
        // Returning -1 places the left entry first, so at each of these flags a true value wins
        // over a false one. For example, an online left row against an offline right row gives -1.
        if (isRequestRow != isRequestRow2) {
            return !isRequestRow ? 1 : -1;
        }
        if (isNotification != isNotification2) {
            return !isNotification ? 1 : -1;
        }
        if (isOnline != isOnline2) {
            return !isOnline ? 1 : -1;
        }
        if (isOpen != isOpen2) {
            return !isOpen ? 1 : -1;
        }
        // Item type, then stable id, ascend numerically. Types 2 against 5 give -1, so type 2 rows
        // come first, and unwrapped entries with -1 lead.
        if (itemType > itemType2) {
            return 1;
        }
        if (itemType < itemType2) {
            return -1;
        }
        if (stableId > stableId2) {
            return 1;
        }
        if (stableId < stableId2) {
            return -1;
        }
        // Kind grouping runs only in non-flat mode. An entry without a contact gets kind -1 and
        // skips both branches.
        if (!this.flat) {
            int kind = contact != null ? contact.getKind() : -1;
            int kind2 = contact2 != null ? contact2.getKind() : -1;
            // Kind 3 is sorted together with kind 1.
            if (kind == 3) {
                kind = 1;
            }
            if (kind2 == 3) {
                kind2 = 1;
            }
            // Kinds 1 and 4 are grouped only against their own kind; a kind 1 row against a kind 4
            // row falls through to title and name. With byState set, both kind 1 and statuses 6
            // and 3 give -1, so the status 6 row comes first.
            if ((kind == 1 && kind2 == 1) || (kind == 4 && kind2 == 4)) {
                if (this.byState) {
                    boolean inStatusGroup = status == 2 || status == 6;
                    boolean inStatusGroup2 = status2 == 2 || status2 == 6;
                    if (inStatusGroup != inStatusGroup2) {
                        return !inStatusGroup ? 1 : -1;
                    }
                }
            } else if (kind == 0) {
                boolean isGuest = contact.isGuest();
                boolean isGuest2 = contact2 != null && contact2.isGuest();
                boolean notActiveGuest = !(isGuest && status != 0);
                boolean notActiveGuest2 = !(isGuest2 && status2 != 0);
                boolean statusIsOne = status == 1;
                boolean statusIsOne2 = status2 == 1;
                if (notActiveGuest != notActiveGuest2) {
                    return notActiveGuest ? 1 : -1;
                }
                if (statusIsOne != statusIsOne2) {
                    return statusIsOne ? 1 : -1;
                }
            }
        }
        // A null title is treated as empty, so the equals and isEmpty calls below never see null.
        if (jobTitle == null) {
            jobTitle = "";
        }
        if (jobTitle2 == null) {
            jobTitle2 = "";
        }
        // With byJobTitle set and differing titles, a row with a title comes before one
        // without; otherwise titles compare via compareText, and display name is the last key.
        if (this.byJobTitle && !jobTitle.equals(jobTitle2)) {
            if (jobTitle.isEmpty()) {
                return 1;
            }
            if (jobTitle2.isEmpty()) {
                return -1;
            }
            return StringUtils.compareText(jobTitle, jobTitle2);
        }
        return StringUtils.compareText(name, name2);
    }
}
