package app.analytics.core

/**
 * Supplies user properties; a null value clears the property.
 */
interface EventPropertiesProvider {
    val properties: Map<String, *>
}
