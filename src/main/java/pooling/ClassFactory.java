package pooling;

import java.lang.reflect.Constructor;

/**
 * Makes new objects of one class through its no-argument constructor, which may be package
 * private.
 */
public final class ClassFactory<T> {
    private final Constructor<T> constructor;

    public ClassFactory(Class<T> type) {
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no no-argument constructor", e);
        }
    }

    public T create() {
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + constructor.getDeclaringClass().getName(), e);
        }
    }
}
