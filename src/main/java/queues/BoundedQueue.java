package queues;

/**
 * A {@link Queue} extension.
 *
 */
public interface BoundedQueue<T> extends Queue<T>
{
    int drainBatch(int chunkSize );
}
