package queues;

import io.reactivex.rxjava3.functions.Supplier;

/**
 * A functional {@link Supplier} that supplies instances of {@code T}.
 */
@FunctionalInterface
public interface Factory<T> extends Supplier<T>
{
  /**
   * This is the single abstract method, so a lambda returning T implements it.
   */
  @Override
  T get();
}
