package queues;

import androidx.annotation.NonNull;
import reactive.NotificationCallback;

/**
 * A {@link NotificationCallback} that can test values.
 *
 */
public interface PredicateQueue<T> extends NotificationCallback<T>
{
    /**
     * Returns whether the given value matches.
     *
     * @return true if the value matches, false otherwise.
     */
    boolean matches(@NonNull final T t);
}
