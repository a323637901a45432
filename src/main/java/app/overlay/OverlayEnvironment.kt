/*
 * Lists the services an Overlay reads, including config, text formatter, account, logger,
 * analytics, session, event sender and preferences; the account, session, sender and location may
 * be null.
 */
package app.overlay

import accounts.Account2
import accounts.AccountPreferences
import app.analytics.core.AnalyticsSink
import contacts.ContactList
import app.chat.MessageManager
import app.language.TextFormatter
import app.settings2.ConfigAccess
import app.ui.EventSink
import app.ui.Logger
import app.ui.ViewInflater

interface OverlayEnvironment {
    val settings: ConfigAccess
    fun getIsConnected(): Boolean
    val theme: TextFormatter
    val account: Account2?
    val logger: Logger
    val analytics: AnalyticsSink
    fun getSession(): MessageManager?
    val sender: EventSink?
    val preferences: AccountPreferences
    val location: ContactList?
    val schedule: ViewInflater
}
