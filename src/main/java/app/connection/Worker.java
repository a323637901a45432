/*
 * Lifecycle contract for a worker that can report whether it has started, stopped or finished, and
 * can be run, cancelled or closed. It can also be given runnables to post directly or through a
 * Scheduler.
 */
package app.connection;

import androidx.annotation.Nullable;
import app.core.Scheduler;

public abstract interface Worker {

    public abstract boolean isDone();

    public abstract boolean isStopped();

    public abstract boolean isStarted();

    public abstract void cancel();

    public abstract void run();

    public abstract void close();

    public abstract void post(@Nullable Runnable runnable);

    public abstract void schedule(@Nullable Scheduler scheduler, @Nullable Runnable runnable);
}
