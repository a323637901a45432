/*
 * Adapts analytics.AnalyticsEvent to the app.analytics.core.AnalyticsEvent interface by forwarding
 * every call to the delegate.
 */
package app.overlay

import analytics.AnalyticsEvent as PropertyBag

class PropertyBagWrapper(private val delegate: PropertyBag) : app.analytics.core.AnalyticsEvent {

    override fun getFlags(): Int = delegate.flags

    override fun isEnabled(): Boolean = delegate.isEnabled

    override fun hasProperty(key: String): Boolean = delegate.hasProperty(key)

    /**
     * Returns the delegate itself, not this wrapper, so chained calls continue on the underlying
     * object; this compiles only because the delegate type also implements
     * app.analytics.core.AnalyticsEvent.
     */
    override fun withProperty(key: String, value: Any?): app.analytics.core.AnalyticsEvent {
        delegate.putValue(key,value)
        return delegate
    }

    override fun describe(flags: Int): String = delegate.describe(flags)

    override fun getPropertiesForFlags(flags: Int): Map<String, Any>? = delegate.getPropertiesForFlags(flags)

    override fun hasFlag(flags: Int): Boolean = delegate.hasFlag(flags)

    override fun getProperties(): MutableMap<String, Any> = delegate.getProperties()

    override fun getName(flags: Int): String  = delegate.getName(flags)

    override fun toString(): String = delegate.toString()
}
