/*
 * Base for monitors that become unhealthy when at least maxEvents events fall within windowMs of
 * uptime. Subclasses call recordEvent and supply onHealthy and onUnhealthy. When resetDelayMs is
 * positive, each recorded event reschedules a reset timer, and its onProgress call reports healthy
 * only if its id is still current. Timestamps are guarded by the lock on their list, and the timer
 * id by the lock on this. With suppressOk, recordEvent never reports healthy itself.
 */
package app.health2

import androidx.annotation.CallSuper
import app.core.ServerClock
import app.health.AspectBase
import app.health.HealthAspect
import app.ui.SyncController
import app.ui.SyncNotifier

abstract class RollingEventMonitor2(
    private val powerManager: SyncController,
    private val maxEvents: Int,
    private val windowMs: Long,
    aspect: HealthAspect,
    private val resetDelayMs: Long = windowMs,
    private val suppressOk: Boolean = false) :
    AspectBase<HealthAspect>(aspect),
    SyncController.ProgressListener {

    private val rollingEventTimestamps = ArrayList<Long>()
    private var timer: Long = -1

    /**
     * Example with 5 events in 30 minutes: events at 0, 10, 20, 25 and 29 minutes reach 5 and
     * report unhealthy. Another event at 45 minutes drops 0 and 10, leaving 4, which reports
     * healthy unless suppressOk is set.
     */
    internal fun recordEvent() {
        val now = ServerClock.getUptime()
        synchronized(rollingEventTimestamps) {
            rollingEventTimestamps += now

            if (resetDelayMs > 0) {
                synchronized(this) {
                    if (timer != -1L) {
                        powerManager.isComplete(timer)
                    }
                    timer = powerManager.scheduleDelayed(resetDelayMs, resetDelayMs, this, "app health reset")
                }
            }

            val oldest = ServerClock.getUptime() - windowMs
            // Popping from the front removes every expired entry as long as entries are appended
            // in increasing uptime order.
            while (rollingEventTimestamps.isNotEmpty() && rollingEventTimestamps[0] < oldest) {
                rollingEventTimestamps.removeAt(0)
            }
            if (rollingEventTimestamps.size >= maxEvents) {
                onUnhealthy()
            } else if (!suppressOk) {
                onHealthy()
            }
        }
    }

    @CallSuper
    override fun stop() {
        super.stop()
        synchronized(this) {
            // Clearing the id makes any later timer callback a no-op after stop.
            if (timer != -1L) {
                powerManager.isComplete(timer)
                timer = -1
            }
        }
        synchronized(rollingEventTimestamps) {
            rollingEventTimestamps.clear()
        }
    }

    /* SyncController.ProgressListener */

    override fun onProgress(id: Long) {
        synchronized(this) {
            if (timer == id) {
                timer = -1
                onHealthy()
            }
        }
    }

    override fun onComplete(id: Long) {
        SyncNotifier.notifyChanged(this, id)
    }

    /* HealthMonitor2 */

    override fun getSnapshot(): HealthAspect = getCurrent()

    /* own */

    abstract fun onHealthy()

    abstract fun onUnhealthy()
}
