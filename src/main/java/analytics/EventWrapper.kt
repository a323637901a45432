/*
 * Adapts an AnalyticsEvent to the core Event interface by forwarding each query to the wrapped
 * event. withProperty writes through putValue but returns the inner event rather than the wrapper,
 * so chained calls continue on the inner object.
 */
package analytics

import app.analytics.core.AnalyticsEvent as Event

internal class EventWrapper(private val event: AnalyticsEvent): Event {

    override fun isEnabled() = event.isEnabled

    override fun withProperty(key: String, value: Any?): Event {
        event.putValue(key, value)
        return this.event
    }

    override fun describe(flags: Int): String = event.describe(flags)

    override fun getPropertiesForFlags(flags: Int): MutableMap<String, Any?>? = event.getPropertiesForFlags(flags)

    override fun getName(flags: Int): String = event.getName(flags)

    override fun getFlags(): Int = event.flags

    override fun hasFlag(flags: Int): Boolean = event.hasFlag(flags)

    override fun getProperties(): MutableMap<String, Any?> = event.properties

    override fun hasProperty(key: String): Boolean = event.hasProperty(key)

}
