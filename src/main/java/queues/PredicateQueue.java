package queues;

import androidx.annotation.NonNull;
import io.reactivex.rxjava3.core.Observer;

/**
 * A {@link Observer} that can test values.
 *
 */
public interface PredicateQueue<T> extends Observer<T>
{
    /**
     * Returns whether the given value matches.
     *
     * @return true if the value matches, false otherwise.
     */
    boolean matches(@NonNull final T t);
}
