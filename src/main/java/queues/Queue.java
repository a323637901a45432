package queues;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

/**
 * A simple generic queue contract.
 *
 * @param <T> the value type
 */
public interface Queue<T> {

    /**
     * Inserts the specified element into this queue if it is possible to do so
     * immediately without violating capacity restrictions, returning
     * {@code true} upon success and {@code false} if no space is currently
     * available.
     *
     * @param t the element to add
     * @return {@code true} if the element was added to this queue, else {@code false}
     * @throws NullPointerException     if the specified element is null
     */
    boolean offer(@NonNull T t );

    /**
     * Clears all the elements of the queue.
     */
    void clear();

    /**
     * Retrieves and removes the head of this queue, or returns {@code null} if this queue is empty.
     *
     * @return the head of this queue, or {@code null} if this queue is empty
     */
    @Nullable
    T poll();

    /**
     * Offers two elements at once.
     *
     * @param v1 the first value to offer
     * @param v2 the second value to offer
     * @return true if the implementation was able to offer the two values,
     * false otherwise.
     * @throws NullPointerException if either value is null
     */
    boolean offerPair(@NonNull T v1, @NonNull T v2 );

    /**
     * Returns {@code true} if this queue has no elements.
     * <p>Note that in the presence of concurrently running producers/consumers,
     * the result is only a best-effort approximation.
     *
     * @return {@code true} if this queue has no elements, {@code false} otherwise
     */
    boolean isEmpty();

}
