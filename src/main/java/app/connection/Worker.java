package app.connection;

import app.annotations.Nullable2;
import app.core.Scheduler;

public abstract interface Worker {

    public abstract boolean isDone();

    public abstract boolean isStopped();

    public abstract boolean isStarted();

    public abstract void cancel();

    public abstract void run();

    public abstract void close();

    public abstract void post(@Nullable2 Runnable runnable);

    public abstract void schedule(@Nullable2 Scheduler scheduler, @Nullable2 Runnable runnable);
}
