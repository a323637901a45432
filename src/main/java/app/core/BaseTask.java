package app.core;

import android.util.Log;

/**
 * A named background thread. Subclasses put their work in execute(); runTask() wraps it and may be
 * overridden (CountedTask). A task starts once: startTask() returns false when it already ran.
 */
public abstract class BaseTask implements Runnable {
    private final String name;
    private final Signal cancelSignal = new Signal();
    private Thread thread;

    protected BaseTask(String name) {
        this.name = name;
    }

    public boolean startTask() {
        Thread t;
        synchronized (this) {
            if (thread != null) {
                return false;
            }
            t = new Thread(this, name);
            thread = t;
        }
        t.start();
        return true;
    }

    /**
     * Sets the cancel signal and wakes anyone waiting on it; execute() checks it where it loops.
     */
    public void cancel() {
        cancelSignal.setAndWake();
    }

    public final Signal getCancelSignal() {
        return cancelSignal;
    }

    /**
     * True while the task's thread has started and not yet ended.
     */
    public final synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    @Override
    public final void run() {
        runTask();
    }

    protected void runTask() {
        try {
            execute();
        } catch (Throwable t) {
            Log.e("BaseTask", "Task [" + name + "] failed", t);
        }
    }

    protected void execute() throws Exception {
    }

    /**
     * Gives the system a moment (and a collection) before a failed read is tried again.
     */
    public static void prepareRetry() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
