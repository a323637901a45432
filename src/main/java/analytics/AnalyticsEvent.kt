/*
 * Subclasses DefaultAnalyticsEvent so that each mutator hands back this same object, letting
 * callers set a name, flags and properties in one fluent chain. Every method only delegates to the
 * base addProperty, addFlags or clearDefaultFlag, so all event state lives in the base class.
 */
package analytics

import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.AnalyticsEvent as Event

class AnalyticsEvent(name: String): DefaultAnalyticsEvent(name) {

    override fun withProperty(key: String, value: Any?): Event {
        super.addProperty(key, value)
        return this
    }

    override fun addFlags(flags: Int): DefaultAnalyticsEvent {
        super.addFlags(flags)
        return this
    }

    override fun addProperty(key: String, value: Any?): DefaultAnalyticsEvent {
        super.addProperty(key, value)
        return this
    }

    fun withFlags(flags: Int): AnalyticsEvent {
        super.addFlags(flags)
        return this
    }

    override fun clearDefaultFlag(): AnalyticsEvent {
        super.clearDefaultFlag()
        return this
    }

    fun putValue(key: String, value: Any?): AnalyticsEvent {
        super.addProperty(key, value)
        return this
    }

    /**
     * Always writes under the fixed key "value", the same key a putValue("value", ...) call would
     * use.
     */
    fun putNumberValue(property: Number): AnalyticsEvent {
        super.addProperty("value", property)
        return this
    }
}
