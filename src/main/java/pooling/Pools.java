package pooling;

/**
 * Builds pools whose free objects are chained through Poolable.
 */
public final class Pools {
    private Pools() {
    }

    public static <T extends Poolable> Pool<T> create(ClassFactory<T> factory) {
        return new Pool<T>() {
            private T free;

            @Override
            public T acquire() {
                T object = free;
                if (object == null) {
                    return factory.create();
                }
                @SuppressWarnings("unchecked")
                T next = (T) object.getNext();
                free = next;
                object.setNext(null);
                return object;
            }

            @Override
            public void release(T object) {
                object.setNext(free);
                free = object;
            }
        };
    }
}
