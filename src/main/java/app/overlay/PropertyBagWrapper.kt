package app.overlay

import app.analytics.PropertyBag

/**
 * withProperty writes into the delegate and returns the delegate itself, not this wrapper, so
 * chained calls continue on the delegate. Every other member forwards unchanged.
 */
class PropertyBagWrapper(private val delegate: PropertyBag) : app.analytics.core.AnalyticsEvent {

    override val flags: Int
        get() = delegate.flags

    override val isEnabled: Boolean
        get() = delegate.isEnabled

    override fun hasProperty(key: String): Boolean = delegate.hasProperty(key)

    override fun withProperty(key: String, value: Any?): app.analytics.core.AnalyticsEvent {
        delegate.putValue(key,value)
        return delegate
    }

    override fun describe(flags: Int): String = delegate.describe(flags)

    override fun getProperties(flags: Int): Map<String, Any>? = delegate.getProperties(flags)

    override fun hasFlag(flags: Int): Boolean = delegate.hasFlag(flags)

    override fun getProperties(): MutableMap<String, Any> = delegate.getProperties()

    override fun getName(flags: Int): String  = delegate.getName(flags)

    override fun toString(): String = delegate.toString()
}
