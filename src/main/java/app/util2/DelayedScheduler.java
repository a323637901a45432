/*
 * Declares running a callback after a delay with an optional tag, plus stopping and a clock.
 */
package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DelayedScheduler {
    void schedule(long delay, @NonNull Runnable callback, @Nullable String tag);
    void stop();
    boolean isRunning();

    long getTime();
}
