package app.analytics.core

import app.ui.AccountSettings
import contacts.ContactList

/**
 * Marks the events of a team administrator with "admin" = "1", as the invite events do; events
 * that already carry "admin", and events without an active configuration, are left alone.
 */
class AdminPropertyTagger(
    private val contacts: () -> ContactList?,
    private val config: () -> AccountSettings?
) : EventListener {
    override fun onEvent(event: AnalyticsEvent) {
        if (event.hasProperty("admin") || config() == null) return
        if (contacts()?.isAdmin() == true) {
            event.withProperty("admin", "1")
        }
    }
}
