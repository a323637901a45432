/*
 * Declares list-style storage with index and item access, a settable BaseComparator, and reset.
 */
package app.util2;

import app.core.BaseComparator;

public interface SortedCollection {
    Object[] toObjectArray();
    boolean add(Object item);
    void ensureCapacity(int newCapacity);
    boolean contains(Object item);
    /**
     * The index comes before the item here, the reverse of SortedObjectList.insertAt.
     */
    void insertAt(int index, Object item);
    boolean empty();
    Object get(int index);
    void remove(int index);
    boolean remove(Object item);
    void reset();
    void setComparator(BaseComparator comparator);
    void set(int index, Object item);
    int size();
    String toString();
}
