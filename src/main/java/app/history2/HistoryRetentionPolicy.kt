/*
 * Enforces the retentionHours setting on message history. purgeHistory compares the setting with
 * message ages and either clears, trims or does nothing. A repeating SyncController task and a
 * setting listener call it again through runPurge. scheduledTask holds the current task id under
 * the object lock, and scheduleEnforcement and cancelEnforcement replace or clear it. The
 * accelerate flag, published to ZentevanHolder when active, makes every hour count as one second.
 */
package app.history2

import app.chat.DispatchTask2
import app.core.Scheduler
import app.core.ServerClock
import app.zentevan.ZentevanHolder
import app.zentevan.FallbackValue
import app.settings2.Action
import app.settings2.SettingEntry
import app.ui.SyncController
import java.util.concurrent.TimeUnit

class HistoryRetentionPolicy(private val clock: Scheduler, private val scheduler: SyncController, val retentionHours: SettingEntry<Int>, private val historyProvider: () -> MessageHistory?) : HistoryPolicy {
    private var scheduledTask: Long? = null

    private val maxRetentionMillis = 3600000L // 1 hour

    override fun hasHistoryOlderThan(ageInHours: Int): Boolean {
        // Example: 24 hours gives 86,400,000 ms, or 24,000 ms when the flag is on.
        val duration = TimeUnit.MILLISECONDS.convert(ageInHours.toLong(), if (accelerateFlag.getValue()) TimeUnit.SECONDS else TimeUnit.HOURS)
        val timeLimit = (ServerClock.getDeviceTime() - duration)
        val listener = historyProvider.invoke() ?: return false
        return listener.hasMessagesBefore(timeLimit)
    }

    fun purgeHistory(lastPurge: Int?, scheduleNext: Boolean, callback: Runnable?): Boolean {
        val listener = historyProvider.invoke()
        // A setting of 0 with no explicit lastPurge stops enforcement. History with no unread
        // messages returns false; otherwise DispatchTask2 with code 3 is posted and true is
        // returned.
        if (lastPurge == null && retentionHours.value == 0) {
            cancelEnforcement()
            if (listener != null && listener.unreadCount == 0) {
                return false
            } else {
                clock.post(DispatchTask2(listener, 3))
                return true
            }
        } else {
            val hours = lastPurge ?: retentionHours.value
            // -2 and -1 turn off age-based purging
            if (hours != -2 && hours != -1) {
                // The first call with scheduleNext only schedules the task and returns false; the
                // purge itself then comes from the runPurge at the end of scheduleEnforcement.
                if (scheduledTask == null && scheduleNext) {
                    scheduleEnforcement()
                    return false
                } else {
                    val duration = TimeUnit.MILLISECONDS.convert(hours.toLong(), if (accelerateFlag.getValue()) TimeUnit.SECONDS else TimeUnit.HOURS)
                    val timeLimit: Long = ServerClock.getDeviceTime() - duration
                    if (listener != null && listener.hasMessagesBefore(timeLimit)) {
                        clock.post {
                            listener.postDelayed(timeLimit, callback)
                        }
                        return true
                    } else {
                        return false
                    }
                }
            } else {
                cancelEnforcement()
                return false
            }
        }
    }

    fun scheduleEnforcement() {
        synchronized (this) {
            // 3,600,000 ms normally, 30,000 ms when accelerated.
            val interval = if (accelerateFlag.getValue()) maxRetentionMillis / 120 else maxRetentionMillis
            if (scheduledTask != null) {
                scheduler.isComplete(scheduledTask!!)
            }
            scheduledTask = scheduler.submit(interval, RetentionTask(this), "Enforce history retention")
        }
        // Runs outside the lock; pid 5 has bit 2 clear, so this purge does not reschedule.
        runPurge(this, 5)
    }

    private val listener = ThresholdListener(this)

    private val accelerateFlag = FallbackValue<Boolean>("history_treat_seconds_as_hours", "Accelerate History Cleanup", true, 3, { false })

    override fun isRetentionEnabled(): Boolean {
        return retentionHours.value != 0
    }

    fun cancelEnforcement() {
        synchronized (this) {
            if (scheduledTask != null) {
                scheduler.isComplete(scheduledTask!!)
            }
            scheduledTask = null
        }
    }

    // Re-runs the purge whenever the retention setting changes.
    private class ThresholdListener(private val policy: HistoryRetentionPolicy) : Action {
        /**
         * Cached so that notifications without a value change are ignored.
         */
        private var lastRetention: Int = policy.retentionHours.value

        override fun run() {
            if (policy.retentionHours.value == lastRetention) {
                return
            }
            lastRetention = policy.retentionHours.value
            runPurge(policy, 7)
        }
    }

    /**
     * Runs after listener and accelerateFlag are initialized, because Kotlin runs property
     * initializers and init blocks in declaration order.
     */
    init {
        retentionHours.addListener(this.listener)
        ZentevanHolder.runIfActive { zentevan -> zentevan.publish(accelerateFlag) }
    }

    companion object {
        @JvmStatic
        fun runPurge(policy: HistoryRetentionPolicy, pid: Int): Boolean {
            // Bit 2 of pid sets scheduleNext: 7 turns it on, 5 leaves it off.
            return policy.purgeHistory(null, (pid and 2) != 0, null)
        }
    }

    fun stopWatching() {
        // Stops reacting to setting changes; a scheduled task stays in place.
        retentionHours.removeListener(listener)
    }
}
