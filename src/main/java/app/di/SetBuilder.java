package app.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A Set builder.
 *
 * @param <T> The type of the entries of the Set to be built
 */
public final class SetBuilder<T> {
    private final ArrayList elements;

    private SetBuilder() {
        // Capacity 9 only sizes the list up front; more elements still fit.
        this.elements = new ArrayList<>(9);
    }

    /**
     * Creates a builder for Set objects.
     *
     * @return A fresh builder instance
     */
    @SuppressWarnings("unchecked")
    public static <T> SetBuilder<T> builder() {
        return new SetBuilder<>();
    }

    /**
     * Adds the provided instance to the Set under construction.
     *
     * @param element The object to add to the Set under construction
     * @return This builder
     */
    @SuppressWarnings({"unchecked", "ModifiedButNotUsed"})
    public final SetBuilder<T> add(T element) {
        // Duplicates are kept here and only removed when build copies into a HashSet.
        this.elements.add(element);
        return this;
    }

    /**
     * Returns an unmodifiable Set containing the instances added to this builder.
     *
     * @return An unmodifiable Set instance
     */
    public final Set<T> build() {
        int size = this.elements.size();
        Set result;
        // Zero and one element use the empty and singleton sets; larger sizes copy, so later add
        // calls do not change a built set.
        if (size != 0) {
            if (size != 1) {
                // The HashSet copy does not keep insertion order.
                result = Collections.unmodifiableSet(new HashSet(this.elements));
            } else {
                Object element = this.elements.get(0);
                result = Collections.singleton(element);
            }
        } else {
            result = Collections.emptySet();
        }

        //noinspection unchecked
        return result;
    }
}
