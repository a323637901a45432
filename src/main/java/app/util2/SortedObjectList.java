/*
 * Extends List<Object> with sorted-list helpers: findIndex, position-taking inserts, bulk copies
 * and reset.
 */
package app.util2;

import java.util.Comparator;

import androidx.annotation.Nullable;

public interface SortedObjectList extends java.util.List<Object> {
    void insertAllAt(SortedObjectList items, int index);

    Object[] toObjectArray();
    /**
     * The item comes first, then the position; ListUtils passes findIndex's result here.
     */
    void insertAt(Object item, int index);
    boolean empty();
    int size();

    void sort(@Nullable Comparator<? super Object> order);
    boolean add(Object item);
    Object get(int index);
    Object set(int index, Object item);
    Object remove(int index);
    int findIndex(Comparator<Object> order, Object item);
    void ensureCapacity(int capacity);
    void reset();
    String toString();

    void addAllFrom(SortedObjectList items);
}
