package components;

/**
 * Provides an instance of type {@code T}.
 */
public interface Provider<T> { T get(); }
