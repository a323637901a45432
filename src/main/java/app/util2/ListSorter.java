package app.util2;

import java.util.Comparator;

import annotations.Nullable2;

public final class ListSorter {
    /**
     * Takes the list and a comparator that may be null.
     */
    public static void sort(SortedObjectList list, @Nullable2 Comparator comparator) {}
}
