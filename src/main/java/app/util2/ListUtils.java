/*
 * Static helpers for lists kept sorted by a comparator, plus linear searches in string arrays and
 * array allocators that log large sizes. The java.util.List helpers rely on
 * Collections.binarySearch and its negative insertion-point result. The SortedObjectList helpers
 * rely on the list's own findIndex, using its result both as the slot to test for an equal item
 * and as the insert position. The sorted helpers expect the list to be in the given order already,
 * and the add helpers return false and leave the list unchanged when an equal item is present.
 */
package app.util2;

import app.chat.Log2;

import app.core.BaseComparator;

import app.core2.ArrayList2;
import app.core2.DeviceInfo2;

import kotlin.jvm.functions.Function2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class ListUtils {
    /**
     * Keeps the first of each group of equal items, in their original order, and returns how many
     * were dropped; items need not be sorted. Each item is tried in a scratch sorted list, and a
     * refusal means an equal item came earlier. min is not advanced after a removal because the
     * next item has shifted into that slot. Example: [a, b, a2] with a2 equal to a removes index 2
     * and returns 1.
     */
    public static int removeDuplicates(@NonNull BaseComparator comparator, @NonNull SortedObjectList items) {
        ArrayList2 collection = new ArrayList2();
        int min = 0;
        int removedCount = 0;

        while (min < items.size()) {
            Object item = items.get(min);
            if (!addUniqueToSorted(comparator, collection, item)) {
                items.remove(min);
                ++removedCount;
            } else {
                ++min;
            }
        }

        return removedCount;
    }

    public static byte[] newByteArray(int size) {
        // 0x100000 is 1,048,576 elements; a larger request is still allocated and is only logged
        // at debug level with the caller's stack trace.
        if(size >= 0x100000){
            Log2.logDebug("Large byte[" + size + "] allocation at\n" + DeviceInfo2.getCurrentStackTrace());
        }
        return new byte[size];
    }

    public static char[] newCharArray(int size) {
        if(size >= 0x100000){
            Log2.logDebug("Large char[" + size + "] allocation at\n" + DeviceInfo2.getCurrentStackTrace());
        }
        return new char[size];
    }

    public static short[] newShortArray(int size) {
        // The short threshold is 524,288 elements, half the limit used for bytes and chars.
        if(size >= 0x080000){
            Log2.logDebug("Large short[" + size + "] allocation at\n" + DeviceInfo2.getCurrentStackTrace());
        }
        return new short[size];
    }

    /**
     * Returns the first index that equals needle, passing over null entries; a null needle returns
     * -1 without reading options.
     */
    public static int indexOfString(String[] options, String needle) {
        if(needle != null){
            int i = 0;
            while (true){
                int lenthA = options.length;
                int j = -1; // In case we can't find the option, return -1 (don't confuse it with the first item)
                if(i<lenthA){
                    String option = options[i];
                    if(option != null){
                        boolean b = needle.equals(option);
                        if(b){
                            j = i;
                        }
                    } else {
                        j = -1;
                    }
                    if(j>=0){
                        break;
                    } else {
                        ++i;
                    }
                } else {
                    i = j;
                    break;
                }
            }
            return i;
        } else {
            return -1;
        }
    }
    /**
     * Returns the first index whose non-null entry the matcher accepts, or -1; null entries never
     * reach the matcher.
     */
    public static int indexOfMatching(@NonNull String[] items, @NonNull String item, @NonNull Function2<String, String, Boolean> matcher) {
        int pos = 0;
        int i = -1;
        while(pos<items.length){
            String x = items[pos];
            if(x != null){
                // needle, option
                boolean m = matcher.invoke(item,x);
                if(m){
                    i = pos;
                }
            }
            if(i >= 0){
                return i;
            }
            ++pos;
        }
        return -1;
    }

    /**
     * Works like indexOfString but uses equalsIgnoreCase, and also returns -1 when options is
     * null.
     */
    public static int indexOfIgnoreCase(String[] options, String needle) {
        if(needle != null && options != null){
            int i = 0;
            while (true){
                if(i<options.length){
                    String option = options[i];
                    int j;
                    if(option != null){
                        boolean b = needle.equalsIgnoreCase(option);
                        if(b){
                            j = i;
                        } else {
                            ++i;
                            continue;
                        }
                    } else {
                        ++i;
                        continue;
                    }
                    return j;
                } else {
                    return -1;
                }
            }
        } else {
            return -1;
        }
    }

    /** addUniqueSorted, under the name the chat tasks call it. */
    public static <T, Q extends T> boolean addUnique(@NonNull BaseComparator order, @NonNull List<T> list, Q item) {
        return addUniqueSorted(order, list, item);
    }

    /**
     * A missing item gives -(insertion point) - 1, so -index - 1 recovers the slot: searching [2,
     * 5, 9] for 7 yields -3, and 7 goes in at 2. The list must already be sorted by order, or the
     * slot found can be wrong.
     */
    public static <T, Q extends T> boolean addUniqueSorted(@NonNull BaseComparator order, @NonNull List<T> list, Q item) {
        int index = Collections.binarySearch(list, item, order);
        if(index >= 0){
            return false;
        } else {
            list.add(-index - 1, item);
            return true;
        }
    }

    /** addUniqueSorted under the name some callers use: the sorted list stays free of equal items. */
    public static <T, Q extends T> boolean addSorted(@NonNull BaseComparator order, @NonNull List<T> list, Q item) {
        return addUniqueSorted(order, list, item);
    }

    /** findSorted under the name some callers use. */
    @Nullable
    public static <T, Q extends T> Q searchSorted(@NonNull BaseComparator order, @NonNull List<Q> list, T item) {
        return findSorted(order, list, item);
    }

    /**
     * Returns the stored element, which may be a different object that only compares equal to
     * item; returns null when nothing matches.
     */
    @Nullable
    public static <T, Q extends T> Q findSorted(@NonNull BaseComparator order, @NonNull List<Q> list, T item) {
        int index = Collections.binarySearch(list, item, order);
        if(index >= 0){
            return list.get(index);
        } else {
            return null;
        }
    }

    /**
     * If the list holds several equal elements, binarySearch may land on any of them, not
     * necessarily the first.
     */
    public static <T, Q extends T> int indexOfSorted(@NonNull BaseComparator order, @NonNull List<Q> list, T item) {
        int index = Collections.binarySearch(list, item, order);
        if(index >= 0 && index < list.size() && order.compare(item, list.get(index)) == 0){
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Removes one equal element and returns the stored instance rather than item itself.
     */
    @Nullable
    public static <T, Q extends T> Q removeSorted(@NonNull BaseComparator order, @NonNull List<Q> list, T item) {
        int index = Collections.binarySearch(list, item, order);
        if(index >= 0 && index < list.size()){
            Object found = list.get(index);
            int i = order.compare(item, list.get(index));
            if(i == 0){
                list.remove(index);
                return (Q) found;
            }
        }
        return null;
    }

    /**
     * If the element at findIndex's slot compares equal, nothing is added; otherwise item goes
     * into that same slot, including when the slot is past the end.
     */
    public static boolean addUniqueToSorted(BaseComparator order, SortedObjectList list, Object item) {
        int index = list.findIndex(order, item);
        if(index >= 0 && index < list.size()){
            Object existing = list.get(index);
            int i = order.compare(item, existing);
            if(i == 0){
                return false;
            }
        }
        // insertAt takes the item first and the position second.
        list.insertAt(item, index);
        return true;
    }

    /**
     * Uses the same lookup as addUniqueToSorted without inserting, and returns the stored equal
     * element or null.
     */
    @Nullable
    public static Object getExisting(@NonNull Comparator<Object> order, SortedObjectList list, Object item) {
        int index = list.findIndex(order, item);
        if(index >= 0 && index < list.size()){
            Object existing = list.get(index);
            int i = order.compare(item, existing);
            if(i == 0){
                return list.get(index);
            }
        }
        return null;
    }

    public static int indexOfExisting(@NonNull Comparator<Object> order, SortedObjectList list, Object item) {
        int index = list.findIndex(order, item);
        if(index >= 0 && index < list.size()){
            Object existing = list.get(index);
            int i = order.compare(item, existing);
            if(i == 0){
                return index;
            }
        }
        return -1;
    }

    /**
     * Removes and returns the stored equal element, or returns null and leaves the list untouched.
     */
    public static Object removeExisting(BaseComparator order, SortedObjectList list, Object item) {
        int index = list.findIndex(order, item);
        if(index >= 0 && index < list.size()){
            Object existing = list.get(index);
            int i = order.compare(item, existing);
            if(i == 0){
                Object instance = list.get(index);
                list.remove(index);
                return instance;
            }
        }
        return null;
    }

    /**
     * Walks from the last index down to 1, removing an element that equals its left neighbour;
     * going backwards means a removal never shifts an element still to be visited. Example: [1, 1,
     * 2, 2] removes index 3, then index 1, and returns 2. Only neighbours are compared, so the
     * list must be sorted to drop every repeat.
     */
    public static int removeAdjacentDuplicates(BaseComparator order, SortedObjectList list) {
        int j = list.size() - 1;
        int k = 0;

        while (j > 0) {
            Object item = list.get(j);
            int i = j - 1;
            if (order.compare(item, list.get(i)) == 0) {
                list.remove(j);
                ++k;
            }

            j = i;
        }

        return k;
    }

    /**
     * A linear scan, so the list need not be sorted; item is appended at the end only when no
     * element compares equal to it.
     */
    public static <T> boolean addIfMissing(@NonNull BaseComparator order, @NonNull List<T> list, @Nullable T item) {
        int i = 0;
        Object existing;
        while (true){
            if (i >= list.size()) {
                existing = null;
                break;
            }

            Object temp = list.get(i);
            int m = order.compare(temp, item);
            if (m == 0) {
                existing = temp;
                break;
            }
            i++;
        }

        if (existing == null){
            list.add(item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans from the start; matcher can be any value the comparator accepts, such as a bare key,
     * and is passed second.
     */
    public static <T, Q extends T, P> int indexOfFirst(@NonNull BaseComparator order, @NonNull List<T> list, @Nullable P matcher) {
        for(int i = 0; i < list.size(); ++i) {
            Object t = list.get(i);
            int c = order.compare(t, matcher);
            if (c == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Drops later repeats in place through the list's iterator, which must support remove, and
     * keeps each first occurrence in order.
     */
    public static <T> void retainUnique(@NonNull BaseComparator order, @NonNull List<T> list) {
        ArrayList<T> s = new ArrayList();
        Iterator iter = list.iterator();

        while(iter.hasNext()) {
            T item = (T) iter.next();
            if (!addUniqueSorted(order, s, item)) {
                iter.remove();
            }
        }

    }

    /**
     * A linear search that returns the first equal element or null; the list need not be sorted.
     */
    public static Object findFirstEqual(BaseComparator order, SortedObjectList list, Object item) {
        int i = 0;
        while (i < list.size()){
            Object x = list.get(i);
            int c = order.compare(x, item);
            if(c == 0){
                return x;
            } else {
                ++i;
            }
        }
        return null;
    }
    /**
     * Removes the size - limit lowest items under order, appends them to removedItems when that
     * list is given, and returns the count. A null list, a limit of zero or less, or a list
     * already within the limit returns 0 and changes nothing.
     */
    public static int trimTo(BaseComparator order, SortedObjectList list, int limit, SortedObjectList removedItems) {
        if(list != null && limit > 0 && list.size() > limit){
            int numItemsToRemove = list.size() - limit;
            // the lowest items in order, kept sorted, with their original positions alongside
            ArrayList2 firstItems = new ArrayList2();
            ArrayList2 firstIndices = new ArrayList2();
            // One spare slot is reserved because an insert briefly pushes firstItems one past
            // numItemsToRemove before the largest item is dropped.
            int i = numItemsToRemove + 1;
            firstItems.ensureCapacity(i);
            firstIndices.ensureCapacity(i);
            int j = 0;
            while (j < list.size()){
                Object x = list.get(j);
                // Once the candidate set is full, only an item no larger than the largest kept,
                // which sits last, can enter it.
                if(firstItems.size() < numItemsToRemove || order.compare(x, firstItems.get(firstItems.size()-1))<=0){
                    int existing = firstItems.findIndex(order, x);
                    // firstIndices takes the same slot, so each slot pairs an item with its
                    // original position.
                    firstItems.insertAt(x, existing);
                    Counter xc = new Counter(j);
                    firstIndices.insertAt(xc, existing);
                    if(firstItems.size() > numItemsToRemove){
                        firstItems.remove(firstItems.size()-1);
                        firstIndices.remove(firstIndices.size()-1);
                    }
                }
                ++j;
            }
            // Sorting the positions breaks that pairing; after this, firstItems only supplies the
            // removed items, lowest first.
            firstIndices.sort(Counter.getComparator());

            if(removedItems != null){
                int removedCount = removedItems.size();
                int totalRemovedCount = removedCount + firstIndices.size();
                removedItems.ensureCapacity(totalRemovedCount);
            }
            j = 0;
            while (j < firstIndices.size()){
                // Positions are read from the end, so if Counter's comparator orders them
                // ascending, higher positions go first and the lower ones stay valid.
                Counter xc = (Counter) firstIndices.get(firstIndices.size()-1-j);
                list.remove(xc.getValue());
                if(removedItems != null){
                    removedItems.add(firstItems.get(j));
                }
                ++j;
            }

            // Example: [5, 1, 4, 2] with limit 2 and numeric order removes 1 and 2, leaving [5,
            // 4], and returns 2.
            return numItemsToRemove;
        } else {
            return 0;
        }
    }

    public static boolean addIgnoreCase(List<String> items, String itemToAdd) {
        // items must already be sorted by this ignore-case order, and strings that differ only in
        // case count as the same item.
        return addUniqueSorted(StringUtils.getIgnoreCaseOrder(), items, itemToAdd);
    }

    public static boolean containsIgnoreCase(List<String> items, String itemToSearch) {
        Object found = findSorted(StringUtils.getIgnoreCaseOrder(), items, itemToSearch);
        return found != null;
    }

    public static boolean removeIgnoreCase(List<String> items, String item) {
        Object foundAndRemoved = removeSorted(StringUtils.getIgnoreCaseOrder(), items, item);
        return foundAndRemoved != null;
    }

    /**
     * These three are the SortedObjectList counterparts of the helpers above, using findIndex
     * instead of binarySearch.
     */
    public static boolean addIgnoreCaseToSorted(SortedObjectList items, String item) {
        return addUniqueToSorted(StringUtils.getIgnoreCaseOrder(), items, item);
    }

    public static boolean containsIgnoreCaseSorted(SortedObjectList items, String itemToSearch) {
        Object found = getExisting(StringUtils.getIgnoreCaseOrder(), items, itemToSearch);
        return found != null;
    }

    public static boolean removeIgnoreCaseSorted(SortedObjectList items, String item) {
        Object foundAndRemoved = removeExisting(StringUtils.getIgnoreCaseOrder(), items, item);
        return foundAndRemoved != null;
    }

}
