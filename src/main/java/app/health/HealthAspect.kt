/*
 * One aspect's state, written into the analytics event through contribute.
 */
package app.health

import app.analytics.core.AnalyticsEvent

interface HealthAspect {
    fun contribute(analyticsEvent: AnalyticsEvent)
}
