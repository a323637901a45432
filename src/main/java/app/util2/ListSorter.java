/*
 * Holds a static sort entry point for a SortedObjectList with an optional comparator.
 */
package app.util2;

import java.util.Comparator;

import androidx.annotation.Nullable;

public final class ListSorter {
    public static void sort(SortedObjectList list, @Nullable Comparator comparator) {}
}
