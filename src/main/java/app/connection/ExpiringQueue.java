/*
 * Collects parsed responses for one named endpoint and tracks how long it has gone untouched. When
 * a listener is attached, each response is passed on at once as a copy. Otherwise copies pile up
 * in a list that drain hands over. touch restarts the idle clock that isExpired measures against
 * the timeout.
 */
package app.connection;

import android.os.SystemClock;

import app.core2.ArrayList2;
import app.util2.SortedObjectList;

final class ExpiringQueue extends NamedEndpoint {

    private ArrayList2 items;
    private long deadline;
    private int timeoutSeconds;

    public ExpiringQueue(StreamListener listener, String name, int timeoutMs) {
        super(listener, name, null);
        deadline = SystemClock.elapsedRealtime();
        int timeout = timeoutMs;
        // A zero or negative timeout becomes 30000 ms; the field named in seconds holds
        // milliseconds, as isExpired compares it with an elapsed-realtime difference.
        if (timeoutMs <= 0) {
            timeout = 30000;
        }
        timeoutSeconds = timeout;
        if (timeout <= 0) {
            timeoutSeconds = timeout / 30000;
        }
    }

    /**
     * Hands the whole buffered list to the caller and starts a fresh one; returns null when
     * nothing was buffered since the last drain.
     */
    public final synchronized SortedObjectList drain() {
        ArrayList2 temp = items;
        items = null;
        return temp;
    }

    public final void enqueue(ReadContext context) {
        if (context != null) {
            StreamListener listener = this.listener;
            if (listener != null) {
                PacketParser parser = context.getParser();
                // A copy is delivered, so the caller's context parser can be reused after enqueue
                // returns.
                listener.onResponse(parser.copy());
            } else {
                synchronized(this) {
                    if (items == null) {
                        items = new ArrayList2();
                    }
                    // Buffering happens under the same lock as drain, so an item is never added to
                    // a list that drain has already handed out.
                    items.add(context.getParser().copy());
                }
            }
        }
    }

    public final void touch() {
        deadline = SystemClock.elapsedRealtime();
    }

    /**
     * A zero or negative value falls back to 30000 ms, the same rule as the constructor.
     */
    public final void setTimeout(int timeout) {
        this.timeoutSeconds = timeout;
        int temp = timeout;
        if (timeout <= 0) {
            this.timeoutSeconds = 30000;
        }
    }

    public final boolean isExpired() {
        // For example, with a 30000 ms timeout and touch called at clock 1000, the queue is
        // expired once the clock passes 31000.
        return SystemClock.elapsedRealtime() - deadline > timeoutSeconds;
    }
}
