package pooling;

/**
 * Hands out free objects and takes them back. Not synchronized: callers lock the pool.
 */
public interface Pool<T extends Poolable> {
    /**
     * A free object, or a new one when none is free.
     */
    T acquire();

    void release(T object);
}
