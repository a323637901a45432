package queues;

import flow.FlowHandle;

/**
 * A {@link FlowHandle} sub interface for {@link BoundedQueue}.
 *
 * @param <T> The queue element type.
 */
public interface DisposableBoundedQueue<T> extends BoundedQueue<T>, FlowHandle
{
}
