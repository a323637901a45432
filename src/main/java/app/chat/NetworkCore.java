/*
 * Two singleton cores, primary and secondary, each keep their own task list, loop thread and hold
 * flags. The core name tags a TimerManager item: addTask removes it when the list stops being
 * empty, and runLoop or cancelAll cancel it when the list empties. runLoop removes and closes
 * tasks whose isStarted() returns true and calls processQueue on the rest, pass after pass.
 * Foreground and background holds are independent flags, and releasing the last one cancels every
 * queued task.
 */
package app.chat;

import androidx.annotation.NonNull;
import app.core.Signal;
import app.core2.ArrayList2;
import app.core2.DeviceInfo2;
import app.core2.TimerManager;
import app.ui.AppGlobals;

/**
 * Runs SendWorker tasks on one background thread per core. The thread is started when a task is
 * added while no thread is running and exits once the list is empty again. The lock guards the
 * list and is also used to wake the thread.
 */
public abstract class NetworkCore {
    private final ArrayList2 tasks = new ArrayList2();
    private final Signal lock = new Signal();
    /**
     * Set and cleared only by acquireHold and releaseHold, outside the lock.
     */
    private boolean foregroundHold;
    private boolean backgroundHold;
    /**
     * True from the moment addTask schedules runLoop until runLoop returns, so at most one loop is
     * scheduled per core.
     */
    private boolean loopRunning;

    protected abstract String getCoreName();

    /**
     * Each pass walks the list by index. The lock is held only to read or remove one entry, so
     * processQueue and close run without it and addTask is never blocked by task work.
     */
    public static void runLoop(NetworkCore core) {
        do {
            boolean busyWait = false;
            // i advances only past tasks that stay in the list. Removing a task shifts the next
            // one into slot i.
            for (int i = 0; ; ) {
                SendWorker task;
                boolean finished;
                boolean loopEnd = false;
                synchronized (core.lock) {
                    // At i == 0 the list was empty at the start of the pass, for example after
                    // cancelAll cleared it, so the thread clears loopRunning and exits. Reaching
                    // the end at a later index just ends the pass.
                    if (i >= core.tasks.size()) {
                        if (i == 0) {
                            AppGlobals.getLogSink().warn("Networking thread was started with no work available");
                            core.loopRunning = false;
                            return;
                        }
                        break;
                    }
                    task = (SendWorker)core.tasks.get(i);
                    if (task.isStarted()) {
                        core.tasks.remove(i);
                        if (core.tasks.isEmpty()) {
                            loopEnd = true;
                            core.loopRunning = false;

                            // Matches the removeItem (CPU hold) in addTask that ran when the list stopped
                            // being empty.
                            TimerManager.getInstance().cancelTask("network core " + core.getCoreName());
                        }
                        finished = true;
                    } else {
                        finished = false;
                        i++;
                    }
                }
                // close runs outside the lock, after the task is already gone from the list.
                if (finished) {
                    task.close();
                } else {
                    try {
                        task.processQueue();
                    } catch (Throwable ex2) {
                        AppGlobals.getLogSink().error("Failed to iterate a network task [" + task.getClass().getName() + "]\n" + DeviceInfo2.formatStackTrace(ex2.getStackTrace()), ex2);
                        task.close();
                    }
                    // A task that reports isStarted() after processQueue sets busyWait, so the
                    // next pass starts without waiting and removes it at once.
                    if (task.isStarted()) {
                        busyWait = true;
                    }
                }
                // the last task was removed, the thread exits
                if (loopEnd) {
                    return;
                }
            }
            if (!busyWait) {
                // Sleeps up to 100 on the signal when no task finished this pass. addTask's
                // notifyAll or releaseHold's wakeAll can end the wait early.
                core.lock.awaitTimeout(100);
            }
        } while (true);
    }

    /**
     * The TimerManager item named "network core <name>" is removed only on the empty to non-empty
     * change, and cancelled again when runLoop or cancelAll empties the list.
     */
    public final void addTask(SendWorker task) {
        synchronized(lock) {
            // Only an add made while no loop thread runs starts one. Other adds only wake it,
            // which keeps one loop per core while tasks remain.
            boolean wasEmpty = tasks.isEmpty();
            tasks.add(task);

            if (wasEmpty) {
                TimerManager.getInstance().removeItem("network core " + getCoreName());
            }
            if (!loopRunning) {
                loopRunning = true;
                TimerManager.getInstance().runOperation(() -> NetworkCore.this.runLoop(NetworkCore.this), "run network tasks");
            } else {
                // wake the running network thread
                try {
                    // notifyAll is legal here because this block holds the lock's monitor. Any
                    // throwable is ignored.
                    lock.notifyAll();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Tasks are copied and the list cleared under the lock, then cancelled and closed outside it,
     * so task code never runs while holding the lock. loopRunning is not reset here: a running
     * loop finds the list empty, waits at most one pass, then exits at i == 0 and clears it.
     */
    public final void cancelAll() {
        int i;
        ArrayList2 copy = null;
        synchronized (lock) {
            if (!tasks.isEmpty()) {
                copy = new ArrayList2();
                for (i = 0; i < tasks.size(); i++) {
                    copy.add(tasks.get(i));
                }
                tasks.clear();

                TimerManager.getInstance().cancelTask("network core " + getCoreName());
            }
        }
        // Each task gets cancel before close.
        if (copy != null) {
            for (i = 0; i < copy.size(); i++) {
                SendWorker task = (SendWorker)copy.get(i);
                task.cancel();
                task.close();
            }
        }
    }

    /**
     * true sets the foreground hold and false the background hold. Acquiring does nothing else.
     */
    public final void acquireHold(boolean hold) {
        if (hold) {
            foregroundHold = true;
        } else {
            backgroundHold = true;
        }
    }

    /**
     * Releasing one hold while the other is set changes only that flag. For example,
     * acquireHold(true), acquireHold(false), releaseHold(true) keeps tasks running, and a later
     * releaseHold(false) cancels them. A release with no matching acquire also cancels once both
     * flags are false.
     */
    public final void releaseHold(boolean hold) {
        if (hold) {
            foregroundHold = false;
        } else {
            backgroundHold = false;
        }
        // After cancelAll, wakeAll lets a loop waiting on the signal see the empty list and exit.
        if (!foregroundHold && !backgroundHold) {
            cancelAll();
            lock.wakeAll();
        }
    }

    @NonNull
    public final Signal getLock() {
        return lock;
    }

    public static final class PrimaryNetworkCore extends NetworkCore {
        /**
         * Its name "primary" appears in the TimerManager item "network core primary".
         */
        private static final PrimaryNetworkCore instance = new PrimaryNetworkCore();

        public static NetworkCore getInstance() {
            return instance;
        }

        @Override
        protected final String getCoreName()  {
            return "primary";
        }
    }

    public static final class SecondaryNetworkCore extends NetworkCore {
        /**
         * ChannelPathCheckTask runs on this core, and its TimerManager item is "network core
         * secondary".
         */
        private static final SecondaryNetworkCore instance = new SecondaryNetworkCore();

        public static NetworkCore getInstance() {
            return instance;
        }

        @Override
        protected final String getCoreName() {
            return "secondary";
        }
    }
}
