package app.util2;

/**
 * Mutable long box: a timer handle, a time in ms or a count of running tasks.
 */
public final class DelayMillis {
    private long value;

    public DelayMillis() {
    }

    public DelayMillis(long value) {
        this.value = value;
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }
}
