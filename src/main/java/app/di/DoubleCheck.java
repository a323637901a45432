package app.di;

import lazy.LazyValue;

import providers.Provider;

/**
 * A lazy provider that caches the first instance returned by its delegate.
 *
 * @param <T> The type of instance this provider provides.
 */
public final class DoubleCheck<T> implements Provider<T>, LazyValue<T> {

  /**
   * A private sentinel, so a null result from the provider still counts as cached.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> provider;
  private volatile Object instance = UNINITIALIZED;

  private DoubleCheck(Provider<T> provider) {
    this.provider = provider;
  }

  @SuppressWarnings("unchecked") // cast only happens when result comes from the provider
  @Override
  public final T get() {
    // Reads the volatile once; once cached, calls return without taking the lock.
    Object result = instance;

    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          // If provider.get() set instance through a recursive call, both results must be the same
          // object or this throws.
          instance = result = assertSame(instance, provider.get());
          /* The provider is not needed once the instance is cached. */
          provider = null;
        }
      }
    }

    return (T) result;
  }

  /**
   * Returns a {@link Provider} that caches the value from the given delegate provider.
   */
  @SuppressWarnings("unchecked") // cast only happens when result comes from the provider
  public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
    // An existing DoubleCheck is returned as is, so no second cache layer is added.
    if (delegate instanceof DoubleCheck) {
      return delegate;
    }
    return new DoubleCheck<>(delegate);
  }

  private static Object assertSame(Object instance1, Object instance2) {
    if (instance1 != UNINITIALIZED && instance1 != instance2) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning "
              + "different results: "
              + instance1
              + " & "
              + instance2
              + ". This is likely due to a circular dependency.");
    }
    return instance2;
  }
}
