package queues;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * A {@link Disposable} sub interface for {@link BoundedQueue}.
 *
 * @param <T> The queue element type.
 */
public interface DisposableBoundedQueue<T> extends BoundedQueue<T>, Disposable
{
}
