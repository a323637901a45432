package queues;

import androidx.annotation.Nullable;

/**
 * A {@link Queue} extension whose poll result may be null.
 *
 */
public interface ConsumableQueue<T> extends Queue<T>
{
    /**
     * Retrieves and removes the head of this queue, or returns {@code null} if this queue is empty.
     *
     * @return the head of this queue, or {@code null} if this queue is empty
     */
    @Override
    @Nullable
    T poll();
}
