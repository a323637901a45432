/*
 * Tracks a status's flags (active, blocked, muted, pinned, text, pending activities) and derives
 * an availability from them. The listener is told only when that availability flips. Every setter
 * takes the object lock, changes one value and recomputes availability while still holding the
 * lock. setActive and setBlocked also open or clear a time window during which isThrottled reports
 * true. The window's length comes from the listener's throttle factor.
 */
package app.ui

import app.core.ServerClock

internal class StatusThrottle(
    private val listener: ThrottleListener
) {
    interface ThrottleListener {
        fun onAvailabilityChanged()
        
        /**
         * Multiplied by 30 to give the window length in milliseconds, with 1000 as the floor.
         */
        fun getThrottleFactor(): Int
    }

    /**
     * Raised by beginActivity and lowered by endActivity; availability holds while it is above
     * zero.
     */
    private var pendingCount = 0
    private var available = false

    /**
     * Uptime deadline of the window; 0 means no window is open.
     */
    private var throttleUntil = 0L

    private var blocked = false
    private var active = false
    private var muted = false
    private var statusText: String? = null
    private var pinned = false

    fun hasStatusText(): Boolean {
        synchronized(this) {
            return statusText != null
        }
    }

    fun getStatusText(): String? {
        synchronized(this) {
            return statusText
        }
    }

    fun isPinned(): Boolean {
        synchronized(this) {
            return pinned
        }
    }

    fun isActive(): Boolean {
        synchronized(this) {
            return active
        }
    }

    fun isBlocked(): Boolean {
        synchronized(this) {
            return blocked
        }
    }

    fun isMuted(): Boolean {
        synchronized(this) {
            return muted
        }
    }

    fun isIdle(): Boolean {
        return !isActive() && !isBlocked() && !isMuted()
    }

    fun isThrottled(): Boolean {
        synchronized(this) {
            if (isBlocked()) return true
            val now: Long = ServerClock.getUptime()
            // An expired deadline is reset here and logged once. For example, a deadline of 5000
            // read at uptime 5200 becomes 0, and the call returns false.
            if (throttleUntil != 0L && throttleUntil <= now) {
                throttleUntil = 0L
                AppGlobals.logSink.warn("(STATUS) Status throttling complete")
            }
            return now < throttleUntil
        }
    }

    fun setStatusText(text: String?) {
        synchronized(this) {
            statusText = text
            onAvailabilityChanged()
        }
    }

    fun setPinned(pinned: Boolean) {
        synchronized(this) {
            this.pinned = pinned
            onAvailabilityChanged()
        }
    }

    fun setActive(active: Boolean) {
        synchronized(this) {
            this.active = active
            onAvailabilityChanged()
            // Despite its name, this opens a window when the status becomes active and clears it
            // when it does not.
            getThrottleFactor()
        }
    }

    fun setBlocked(blocked: Boolean) {
        synchronized(this) {
            this.blocked = blocked
            onAvailabilityChanged()
            getThrottleFactor()
        }
    }

    fun setMuted(muted: Boolean) {
        synchronized(this) {
            this.muted = muted
            onAvailabilityChanged()
        }
    }

    /**
     * Runs inside the setters' lock: if active, not blocked and no window is open, it starts one;
     * if inactive, it drops any deadline.
     */
    private fun getThrottleFactor() {
        if (isActive()) {
            if (!isBlocked() && throttleUntil == 0L) {
                startThrottle()
            }
        } else {
            throttleUntil = 0L
        }
    }

    fun startThrottle() {
        val now = ServerClock.getUptime()
        // A window still running is never extended.
        if (throttleUntil != 0L && throttleUntil > now) return 
        val factor = listener.getThrottleFactor()
        // For example, factor 20 gives 600, which is raised to 1000 ms; factor 50 gives 1500 ms,
        // so at uptime 10000 the deadline becomes 11500.
        val duration = factor.times(30L).coerceAtLeast(1000L)
        AppGlobals.logSink.warn("(STATUS) Throttling statuses for $duration ms")
        throttleUntil = now + duration
    }

    fun beginActivity() {
        synchronized(this) {
            pendingCount++
            onAvailabilityChanged()
        }
    }

    fun endActivity() {
        synchronized(this) {
            pendingCount--
            onAvailabilityChanged()
        }
    }

    /**
     * Compares against the cached value so the listener fires only on a real change, never on
     * repeated equal updates.
     */
    private fun onAvailabilityChanged() {
        val newAvailability = computeAvailable()
        if (available != newAvailability) {
            available = newAvailability
            listener.onAvailabilityChanged()
        }
    }

    /**
     * Available when active, blocked or muted, or when pinned, given status text, or holding
     * pending activity.
     */
    fun computeAvailable(): Boolean {
        return !isIdle() || isPinned() || hasStatusText() || pendingCount > 0
    }
}
