package app.connection

import app.chat.writeText
import app.ui.Logger
import kotlin.math.max
import kotlin.math.min

abstract class KeepaliveTimer {
    /**
     * Minimum keepalive timer interval that can be accepted from the server.
     */
    private val minIntervalMs = 30000L

    /**
     * Grace period subtracted from the keepalive timer interval.
     */
    private val keepaliveCutoffMs = 5000L

    /**
     * Maximum time we expect the app to wait for the server to respond to
     * a snka message
     */
    private val responseTimeoutMs = minIntervalMs

    private var intervalMs = 0L
    private val pendingRequests = ArrayDeque<Long>()
    private var overrideMs = 0L
    private var lastLatencyMs = 0
    private var requestSentAt = 0L

    /**
     * Effective interval: the override when it is set and not above the
     * server's interval, otherwise the server's interval
     */
    val interval: Long
        get() {
            val interval = intervalMs
            val override = overrideMs
            // Zero disables the override, and an override above the server's interval is ignored.
            // With interval 60000, an override of 45000 gives 45000 and one of 90000 gives 60000.
            if (override in 1..interval) {
                return override
            }
            return interval
        }

    protected abstract val logger: Logger?

    protected abstract val elapsedRealtime: Long

    /**
     * Returns the last known interval
     */
    val maxInterval: Long
        get() = intervalMs

    /**
     * Returns the current latency reading
     */
    val latency: Int
        get() = lastLatencyMs

    /**
     * Sets the keepalive timer intervalMs override value
     */
    fun setOverride(value: Long) {
        // Any value below 1 turns the override off. The warning is logged only if an override was
        // active.
        if (value < 1L) {
            if (overrideMs > 1L) {
                logger?.warn("(SERVER) Disabling snka override")
            }
            overrideMs = 0L
            return
        }

        // Clamp to the server's recommended interval minus the cutoff
        val limit = min(value, intervalMs - keepaliveCutoffMs)

        // Clamp to 10 minutes
        val effectiveLimit = min(limit, 600000L)

        // An existing override can only be lowered
        val minLimit = if (overrideMs > 0L) {
            // Each call with an active override lowers it by at least the cutoff. With interval
            // 60000 and value 120000, the first call gives 55000, the next 50000, and so on down
            // to the 30000 floor.
            min(overrideMs - keepaliveCutoffMs, effectiveLimit)
        } else {
            effectiveLimit
        }
        // Ensure the effective allowed limit is no less than 30s
        val finalLimit = max(minLimit, responseTimeoutMs)

        if (overrideMs != finalLimit) {
            overrideMs = finalLimit
            logger?.warn("(SERVER) Adjusting snka (${overrideMs} ms)")
        }
    }

    /**
     * Checks whether the supernode is still responsive
     */
    fun checkAlive(): Boolean {
        val nowNs = elapsedRealtime
        // With no snka outstanding there is nothing to time out.
        if (pendingRequests.isEmpty()) {
            return true
        }

        // Only the oldest outstanding snka is timed. Newer ones cannot be overdue before it.
        val sentAtNs = pendingRequests.first()
        val latencyNs = nowNs - sentAtNs
        if (latencyNs < responseTimeoutMs) {
            // The oldest pending snka is still within the response timeout
            return true
        }

        // A late snka is forgiven if markRequestSent ran within the response timeout.
        if (nowNs - requestSentAt < responseTimeoutMs) {
            // Data has been received within the response timeout
            logger?.warn("(SERVER) Confirmed snka via incoming data")
            return true
        }

        logger?.info("(SERVER) Supernode is unresponsive")
        return false
    }

    /**
     * Updates the snka timer interval
     */
    fun updateInterval(value: Long) {
        // Keeps the interval within 30000..600000. For example, 10000 becomes 30000 and 900000
        // becomes 600000.
        val minInterval = max(value, minIntervalMs)
        // Max interval is 10 minutes
        intervalMs = min(minInterval, 600000L)
        // Reset keepalive timer state
        requestSentAt = 0L
        // Timestamps from before the change are dropped, so they cannot fail checkAlive or skew
        // latency.
        pendingRequests.clear()
    }

    /**
     * Returns the response timeout plus 100 ms when the effective interval is
     * shorter than the response timeout plus the grace period, otherwise 0
     */
    fun getSleepDelay(): Long {
        val interval = interval
        // The threshold is 35000. An effective interval of 30000 returns 30100.
        if (interval < responseTimeoutMs + keepaliveCutoffMs) {
            return responseTimeoutMs + 100
        }
        return 0L
    }

    fun sendSnka(source: String) {
        val elapsedRealtime = elapsedRealtime
        pendingRequests.addLast(elapsedRealtime)
        // Queue size is logged only when more than one snka is outstanding.
        val extra = if (pendingRequests.size > 1) ", queue size is ${pendingRequests.size}" else ""
        logger?.let { writeText("(SERVER) Sending snka ", source, extra, it) }
    }

    /**
     * Records the time at which data was last received
     */
    fun markRequestSent() {
        requestSentAt = elapsedRealtime
    }

    /**
     * Records a received snka and the latency of the oldest pending one
     */
    fun onSnkaReceived() {
        // With an empty queue, the previous latency is logged again unchanged.
        if (pendingRequests.isNotEmpty()) {
            val nowNs = elapsedRealtime
            val requestNs = pendingRequests.removeFirst()
            lastLatencyMs = (nowNs - requestNs).toInt()
        }
        logger?.warn("(SERVER) Received snka in ${lastLatencyMs} ms")
    }
}
