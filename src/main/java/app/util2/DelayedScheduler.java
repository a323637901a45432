package app.util2;

import annotations.NonNull2;
import annotations.Nullable2;

/**
 * Schedules a callback after a delay. The tag may be null, the callback may not.
 */
public interface DelayedScheduler {
    void schedule(long delay, @NonNull2 Runnable callback, @Nullable2 String tag);
    void stop();
    boolean isRunning();

    long getTime();
}
