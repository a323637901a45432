/*
 * A growable list of objects that meets the SortedObjectList contract on top of ArrayList, adding
 * null-tolerant bulk copy, clamped insertion and comparator-based lookup. The list does not keep
 * itself ordered: findIndex and its aliases rely on the caller having sorted the contents with the
 * same comparator through sort. Empty results are special-cased, with toObjectArray giving null
 * and toString skipping null items, and indexOf matches by identity before equals.
 */
package app.core2;

import android.annotation.SuppressLint;
import android.os.Build;

import app.util2.SortedObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ArrayList2 extends ArrayList<Object> implements SortedObjectList {
    public ArrayList2() {
    }

    @Override
    public final void addAllFrom(@Nullable final SortedObjectList list) {
        // A null source is a no-op rather than a NullPointerException from addAll.
        if (list == null) {
            return;
        }
        this.addAll(list);
    }

    public final void copyFrom(final SortedObjectList list) {
        // Clearing first means the list ends up holding only the source's items, and a null source
        // leaves it empty.
        this.clear();
        if (list != null) {
            this.addAllFrom(list);
        }
    }

    @Override
    public final Object[] toObjectArray() {
        // Callers get null, not a zero-length array, when the list is empty.
        if (this.size() > 0) {
            return this.toArray();
        }
        return null;
    }

    @Override
    public boolean empty() {
        return this.isEmpty();
    }

    @Override
    public final void insertAllAt(final SortedObjectList list, final int index) {
        // Unlike insertAt, the index is not clamped, so an index outside 0..size makes
        // ArrayList.addAll throw IndexOutOfBoundsException.
        super.addAll(index, list);
    }

    @Override
    public void insertAt(final Object item, final int index) {
        // Clamps the index into 0..size so out-of-range positions prepend or append instead of
        // throwing; with 3 items, -2 inserts at 0 and 7 inserts at 3.
        int clamped;
        if (index < 0) {
            clamped = 0;
        }
        else {
            clamped = index;
        }
        int position;
        if (clamped >= this.size()) {
            position = this.size();
        }
        else {
            position = clamped;
        }
        this.add(position, item);
    }

    /** findIndex, under the name the channel user list calls it. */
    public final int searchIndex(Comparator comparator, final Object item) {
        return findIndex(comparator, item);
    }

    // Returns the position of the first of equal items, or where the item would be inserted
    @Override
    public final int findIndex(Comparator comparator, final Object item) {
        int index;
        // binarySearch needs the list sorted by this same comparator; a miss returns -(insertion
        // point) - 1, so -3 becomes insertion point 2.
        index = Collections.binarySearch(this, item, comparator);
        if (index < 0) {
            index = -index - 1;
        }
        // binarySearch may land on any of several equal items, so the loop steps back to the
        // first; in [a, b, b, b] a search for b may return 2 and ends at 1.
        if (index > 0 && index < this.size()) {
            Object found = this.get(index);
            while (index > 0 && comparator.compare(this.get(index - 1), found) == 0) {
                --index;
            }

        }

        return index;


    }

    // findIndex under the name some callers use
    public final int findInsertionIndex(Comparator comparator, final Object item) {
        return findIndex(comparator, item);
    }

    @Override
    public void reset() {
        this.clear();
    }

    @Override
    @SuppressLint(value={"ObsoleteSdkInt", "NewApi"})
    public final void sort(@Nullable Comparator comparator) {
        // List.sort is available on ArrayList from API 24; older devices use Collections.sort, and
        // both use natural ordering for a null comparator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.sort(comparator);
            return;
        }
        Collections.sort(this, comparator);
    }

    public final void swapContents(final SortedObjectList other) {
        // This list's items are copied aside before clearing so they can be handed to other after
        // other's items have been moved in.
        ArrayList copy = new ArrayList(this);
        this.clear();
        this.addAllFrom(other);
        other.clear();
        other.addAll(copy);
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.size(); i++) {
            Object item = this.get(i);
            // Null items are skipped without adding a separator, so [a, null, b] prints as "a; b".
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(item.toString());
        }
        return sb.toString();
    }

    @Override
    public int indexOf(Object object) {
        int i = 0;
        Object item;
        while (i < this.size()) {
            item = this.get(i);
            // Identity is checked first, which also finds a null element when searching for null;
            // equals is only tried for a non-null argument.
            if (object == item) {
                return i;
            }
            if (object != null && object.equals(item)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * The index of the element that a key stands for: here the element itself; a sorted subclass
     * looks the key up with its comparator.
     */
    public int indexOfKey(Object key) {
        return indexOf(key);
    }

    public ArrayList2(Object object) {
        // A List argument is unpacked into its elements; any other value, including null, becomes
        // a single element.
        if (object instanceof java.util.List) {
            java.util.List outer = (java.util.List<?>) object;
            for (Object inner : outer) {
                this.add(inner);
            }
        } else {
            this.add(object);
        }
    }
}
