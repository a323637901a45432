/*
 * Throws IllegalStateException, naming the given class, when a required object is null.
 */
package app.di;

public final class Preconditions {
    public static <T> void checkSet(T obj, Class<T> name) {
        if (obj == null) {
            throw new IllegalStateException(name.getCanonicalName() + " must be set");
        }
    }
}
