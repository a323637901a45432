package app.request;

import app.history2.BaseItem;
import events.Event;

/**
 * Group of items together with pinned and starred items.
 */
public final class ItemGroup extends Event {

    /**
     * The arrays are kept by reference, not copied, and any of them may be null.
     */
    public final Object[] items;
    public final Object[] pinned;
    public final Object[] starred;

    /**
     * Creates an item group.
     */
    public ItemGroup(Object[] items_, Object[] pinned_, Object[] starred_) {
        super(43);
        items = items_;
        pinned = pinned_;
        starred= starred_;
    }

    /**
     * Checks if an item is among the items of the request (by identity).
     */
    public final boolean contains(final BaseItem item) {
        if (item == null || items == null) {
            return false;
        }
        for (Object obj : items) {
            if (obj == item) { return true; }
        }
        return false;
    }

    /**
     * Checks if an item is marked within the contents of the request.
     *
     * @param item Item to search for.
     * @return True if the item is in the pinned or starred lists.
     */
    public final boolean containsMarked(final BaseItem item) {
        if (item == null) {
            return false;
        }

        // The items array is not searched; only pinned and starred count.
        if (pinned != null) {
            for (Object obj : pinned) {
                // Matches by identity, not equals, so an equal but distinct item is not found.
                if (obj == item) { return true; }
            }
        }

        if (starred != null) {
            for (Object x : starred) {
                if (x == item) { return true; }
            }
        }

        return false;
    }
}
