/*
 * Flag event for permission health (bit 1) that also carries a duration value, which is added to
 * analytics as no_permission.
 */
package app.health2

import app.analytics.core.AnalyticsEvent
import app.health.FlagEventUpdater

class NoPermissionEvent(
        hasFlag: Boolean,
        private val duration: Long
) : FlagEventUpdater(
        FLAG, hasFlag
) {
    override fun contribute(analyticsEvent: AnalyticsEvent) {
        super.contribute(analyticsEvent)
        analyticsEvent.withProperty("no_permission", duration)
    }

    /**
     * Equality and hash both include duration, so events with the same flag but different
     * durations differ.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && (other is NoPermissionEvent) && other.duration == duration
    }

    override fun hashCode(): Int {
        return super.hashCode() * 31 + duration.hashCode()
    }

    companion object {

        internal const val FLAG = 1L shl 1
    }
}
