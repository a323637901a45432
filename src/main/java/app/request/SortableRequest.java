package app.request;

import app.core.BaseComparator;
import events.Event;

public abstract class SortableRequest extends Event {

    /**
     * Created on the first call to comparator() and reused after that.
     */
    private static BaseComparator COMPARATOR = null;

    protected final long    timestamp;  // The timestamp of the request

    /**
     * Determines the request type.
     * */
    private int type;

    /**
     * Set once the request has been marked dirty.
     * */
    private boolean dirty;

    /**
     * Creates a new request.
     * */
    protected SortableRequest(int type, long timestamp) {
        super(28);
        this.type = type;
        this.timestamp = timestamp;
    }

    /**
     * Comparator ordering requests by timestamp; anything else counts as 0.
     * */
    public static BaseComparator comparator() {
        // Read the cache once into a local so the null check and the return use the same
        // reference.
        BaseComparator comparator = COMPARATOR;
        if(comparator == null) {
            COMPARATOR = comparator = new BaseComparator() {
                @Override
                public final int compare(Object a, Object b) {
                    // Null or non-request arguments count as timestamp 0, so they sort before any
                    // request with a positive timestamp.
                    long aa = a != null && a instanceof SortableRequest ? ((SortableRequest) a).timestamp : 0;
                    long bb = b != null && b instanceof SortableRequest ? ((SortableRequest) b).timestamp : 0;
                    // Long.compare avoids the overflow that subtracting two timestamps could
                    // cause.
                    return Long.compare(aa, bb);
                }
            };
        }
        return comparator;
    }

    /**
     * This method is used to construct string representations of a request.
     * */
    public abstract String describe();

    /**
     * Gets the request type.
     * */
    public final int getType() {
        return type;
    }

    /**
     * Gets the numeric timestamp of the request.
     * */
    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Indicates if the request was marked dirty.
     * */
    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Marks the request dirty, or clears the mark.
     * */
    public void markDirty(boolean why) {
        this.dirty = why;
    }
}
