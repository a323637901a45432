package queues;

import functions.ChatCallbacksInterface;

/**
 * A functional {@link ChatCallbacksInterface} that supplies instances of {@code T}.
 */
@FunctionalInterface
public interface Factory<T> extends ChatCallbacksInterface<T>
{
  /**
   * This is the single abstract method, so a lambda returning T implements it.
   */
  @Override
  T get();
}
