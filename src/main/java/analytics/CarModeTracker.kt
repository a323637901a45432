/*
 * Tracks one car-mode session in process-wide state and logs it as analytics events. startSession
 * stamps the start time and zeroes the counters. startBackground and endBackground add each closed
 * background interval to backgroundTime. logAction and countMessage count only while a session is
 * active. endSession logs the totals and clears sessionStart, so the next startSession begins
 * fresh.
 */
package analytics

import app.analytics.core.DefaultAnalyticsEvent
import app.chat.AppServices
import app.core.ServerClock

object CarModeTracker {
    private var sessionStart: Long = 0
    private var backgroundStart: Long = 0
    private var backgroundTime: Long = 0
    private var messageCount: Long = 0
    private var actionCount: Long = 0

    /**
     * A start time of 0 marks "no session", so sessionStart must be non-zero while a session runs.
     */
    private val isActive: Boolean get() = sessionStart != 0L

    @JvmStatic
    fun startSession() {
        if (isActive) {
            return
        }
        sessionStart = ServerClock.getDeviceTime()
        backgroundTime = 0
        backgroundStart = 0
        messageCount = 0
        actionCount = 0
    }

    @JvmStatic
    fun startBackground() {
        if (backgroundStart > 0) {
            return
        }
        backgroundStart = ServerClock.getDeviceTime()
    }

    @JvmStatic
    fun endBackground() {
        if (backgroundStart == 0L) {
            return
        }
        backgroundTime += ServerClock.getDeviceTime() - backgroundStart
        backgroundStart = 0
    }

    @JvmStatic
    fun logAction(action: String) {
        if (!isActive) {
            return
        }
        val event = DefaultAnalyticsEvent("car_mode_action")
        event.addProperty("action", action)
        AppServices.getLogger().logEvent(event)
        actionCount++
    }

    @JvmStatic
    fun countMessage() {
        if (!isActive) {
            return
        }
        messageCount++
    }

    @JvmStatic
    fun endSession() {
        if (!isActive) {
            return
        }
        // Example: start at 1000, background from 3000 to 5000, end at 9000 gives duration 8000
        // and background_time 2000; an interval still open at this point is not added.
        val elapsed = ServerClock.getDeviceTime() - sessionStart
        val event = DefaultAnalyticsEvent("car_mode_ended")
        event.addProperty("duration", elapsed)
        event.addProperty("background_time", backgroundTime)
        event.addProperty("message_received_count", messageCount)
        event.addProperty("action_count", actionCount)

        AppServices.getLogger().logEvent(event)
        sessionStart = 0
    }
}
