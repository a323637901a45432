package app.request;

import events.Event;

/**
 * Event carrying retry policy values.
 */
public final class RetryPolicy extends Event {

    /**
     * The maximum number of attempts.
     */
    public final int count;

    /**
     * Delay between retry attempts.
     */
    public final long delayMillis;

    /**
     * Creates a retry policy event.
     */
    public RetryPolicy(int count, long delayMillis) {
        super(49);
        // Values are stored unchecked; a zero or negative count or delay is not rejected here.
        this.count = count;
        this.delayMillis = delayMillis;
    }
}
