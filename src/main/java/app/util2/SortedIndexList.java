/*
 * An ArrayList2 with a long sequence counter and two side lists, pending and retired, each created
 * only when first requested. reset empties the list, sets the sequence to 0 and drops both side
 * lists.
 */
package app.util2;

import app.core2.ArrayList2;

public class SortedIndexList extends ArrayList2 {

    protected static void renumber(SortedIndexList list) {
        // Acts only once sequence reaches Long.MAX_VALUE. Every item must be a SortableEntry;
        // values are reassigned 0..n-1 in value order, the list is re-sorted by name, and sequence
        // restarts at size + 1. Example: values 7, 3, 9 become 1, 0, 2, and sequence becomes 4.
        if (list.sequence == Long.MAX_VALUE) {
            list.sort(SortableEntry.getValueComparator());
            for (int n = 0; n < list.size(); n++) {
                ((SortableEntry)list.get(n)).setValue(n);
            }
            list.sort(SortableEntry.getNameComparator());
            list.sequence = list.size() + 1;
        }
    }

    public final SortedObjectList getPendingItems() {
        ArrayList2 res = pendingItems;
        if (res == null) {
            res = new ArrayList2();
            pendingItems = res;
        }
        return res;
    }

    public final SortedObjectList getRetiredItems() {
        ArrayList2 res = retiredItems;
        if (res == null) {
            res = new ArrayList2();
            retiredItems = res;
        }
        return res;
    }

    public final boolean hasPendingItems() {
        // Reads the field directly, so asking does not create the list.
        ArrayList2 items = pendingItems;
        return (items != null && !items.isEmpty());
    }

    public final boolean hasRetiredItems() {
        ArrayList2 items = retiredItems;
        return (items != null && !items.isEmpty());
    }

    @Override
    public final void reset() {
        clear();
        sequence = 0;
        pendingItems = null;
        retiredItems = null;
    }

    public void onCompacted() {
    }

    public final long getSequence() { return sequence; }
    public final void setSequence(long sequence) { this.sequence = sequence; }

    private ArrayList2 pendingItems;
    private ArrayList2 retiredItems;
    private long sequence;
}
