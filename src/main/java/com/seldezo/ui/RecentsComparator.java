/*
 * Orders recents list items by handing a key from each side to ItemComparator. The key is the
 * item's message, or, when there is no message and the contact is an AdhocChat, that contact.
 * Values that are not recents items, and items with neither key, are compared as null.
 */
package com.seldezo.ui;

import app.channel.AdhocChat;
import app.core.BaseComparator;
import app.messages.ItemComparator;

public final class RecentsComparator extends BaseComparator {
    private static RecentsComparator instance;

    private RecentsComparator() {
    }

    /**
     * Creates the shared instance on the first call and returns the same object on later calls.
     */
    public static BaseComparator getInstance() {
        RecentsComparator recentsComparator = instance;
        if (recentsComparator == null) {
            recentsComparator = new RecentsComparator();
            instance = recentsComparator;
        }
        return recentsComparator;
    }

    @Override // app.core.BaseComparator
    public final int compare(Object left, Object right) {
        Object leftKey;
        Object rightKey;
        if (!(left instanceof RecentsListItem)) {
            leftKey = null;
        } else {
            RecentsListItem recentsListItem = (RecentsListItem) left;
            leftKey = recentsListItem.getMessage();
            // An adhoc chat with no message still gets a non-null key, so it is ordered by the
            // chat itself rather than as null.
            if (leftKey == null && (recentsListItem.getContact() instanceof AdhocChat)) {
                leftKey = recentsListItem.getContact();
            }
        }
        if (right instanceof RecentsListItem) {
            RecentsListItem recentsListItem2 = (RecentsListItem) right;
            rightKey = recentsListItem2.getMessage();
            if (rightKey == null && (recentsListItem2.getContact() instanceof AdhocChat)) {
                rightKey = recentsListItem2.getContact();
            }
        } else {
            rightKey = null;
        }
        // How null keys and mixed key types are ordered is left entirely to ItemComparator.
        return ItemComparator.getInstance().compare(leftKey, rightKey);
    }
}
