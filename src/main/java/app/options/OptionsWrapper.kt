/*
 * Forwards each AnalyticsEvent member to the wrapped mutable event, so every result reflects that
 * event's current state. Because withProperty returns the delegate itself, the mutable type must
 * also implement AnalyticsEvent. Callers chaining withProperty continue on the unwrapped event.
 */
package app.options

import app.analytics.core.AnalyticsEvent
import analytics.AnalyticsEvent as MutableAnalyticsEvent

class OptionsWrapper(private val delegate: MutableAnalyticsEvent) : AnalyticsEvent {

    override fun getFlags(): Int = delegate.flags

    override fun getProperties(): Map<String, Any> = delegate.properties

    override fun isEnabled(): Boolean {
        return delegate.isEnabled()
    }

    override fun hasProperty(key: String): Boolean {
        return delegate.hasProperty(key)
    }

    // Writes into the wrapped event and hands that event back, not this wrapper.
    override fun withProperty(key: String, value: Any?): AnalyticsEvent {
        delegate.putValue(key, value)
        return delegate
    }

    override fun getName(flags: Int): String {
        return delegate.getName(flags)
    }

    override fun describe(flags: Int): String {
        return delegate.describe(flags)
    }

    override fun getPropertiesForFlags(flags: Int): Map<String, Any>? {
        return delegate.getPropertiesForFlags(flags)
    }

    override fun hasFlag(flags: Int): Boolean {
        return delegate.hasFlag(flags)
    }

    /**
     * Prints as the wrapped event, so logs don't show the wrapper.
     */
    override fun toString(): String {
        return delegate.toString()
    }
}
