package app.analytics.core

/**
 * Sees each event before the sinks do and may add properties to it.
 */
fun interface EventListener {
    fun onEvent(event: AnalyticsEvent)
}
