package app.request;

import android.os.SystemClock;
import app.channel.Channel2;
import events.Event;

/**
 * A request bound to a channel that expires once done or two seconds after creation.
 */
public final class ThrottledRequest extends Event {

    public ThrottledRequest(Channel2 context_) {
        super(47, context_);
        // elapsedRealtime keeps counting regardless of wall-clock changes, so those do not affect
        // expiry.
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Expired when done or more than 2000 ms have passed since creation.
     * */
    public final boolean isExpired() {
        // Strictly greater, so a request exactly 2000 ms old is not yet expired; e.g. created at
        // 5000, expired from 7001.
        return done == true || (SystemClock.elapsedRealtime() > startTime + 2000L);
    }

    // Set to true when the request is marked done
    private boolean done;

    private long startTime;

    public final Channel2 getContext() {
        return (Channel2) c;
    }

    /**
     * Marks the request as done.
     * */
    public final void markDone() {
        done = true;
    }
}
