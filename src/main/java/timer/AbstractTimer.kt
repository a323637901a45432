/*
 * Runs one delayed task per instance through TimerManager, and each subclass picks the Scheduler
 * that runs the callback through getRunner. schedule stores the delay and the id returned by
 * submit, and stop clears both. isRunning and getTime read them under the same lock. A callback
 * that fires does not clear the id, so stop must be called before the same timer can be scheduled
 * again.
 */
package timer

import app.chat.Log2
import app.core.Scheduler
import app.core2.TimerManager
import app.util2.CrashReporter
import app.util2.DelayedScheduler
import app.util2.TimerCallback

/** A shared implementation for a timer; its state is guarded by [lock]. */
internal abstract class AbstractTimer : DelayedScheduler {
    override fun schedule(delay: Long, run: Runnable, context: String?) {
        synchronized(lock) {
            // A second schedule while an id is held is logged and reported, and the earlier timer
            // keeps running.
            if (timerId != -1L) {
                Log2.logError("An attempt to start a running timer")
                CrashReporter.log("An attempt to start a running timer")
                return
            }
            // getTime returns this delay, not a clock time.
            startTime = delay
            timerId = TimerManager.getInstance().submit(delay, object : TimerCallback(getRunner()) {
                override fun onTimer(timerId: Long) {
                    // Ignore callbacks from a timer that was stopped or replaced
                    if (timerId == this@AbstractTimer.timerId) {
                        run.run()
                    }
                }
            }, context)
        }
    }

    override fun getTime(): Long {
        synchronized(lock) {
            return startTime
        }
    }

    override fun isRunning(): Boolean {
        synchronized(lock) {
            return timerId != -1L
        }
    }

    override fun stop() {
        synchronized(lock) {
            if (timerId == -1L) {
                return
            }
            TimerManager.getInstance().isComplete(timerId)
            timerId = -1
            startTime = 0
        }
    }

    protected abstract fun getRunner(): Scheduler

    private var startTime: Long = 0 // Guarded by [lock]
    private var timerId: Long = -1 // Guarded by [lock]
    private val lock = Object()
}
