package app.analytics.core

/**
 * A user property value kept from the general sink (flag 2): only the product sinks get it.
 */
data class MaskedValue(val value: String) {
    override fun toString(): String = value
}
