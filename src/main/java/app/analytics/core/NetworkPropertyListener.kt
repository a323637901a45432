package app.analytics.core

import app.ui.AccountSettings

/**
 * Adds the "network" property of the active configuration to events that have none.
 */
class NetworkPropertyListener(private val config: () -> AccountSettings?) : EventListener {
    override fun onEvent(event: AnalyticsEvent) {
        if (event.hasProperty("network")) return
        normalizedIdentity(config())?.let { event.withProperty("network", it) }
    }
}
