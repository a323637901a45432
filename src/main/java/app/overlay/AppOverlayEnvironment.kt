package app.overlay

import accounts.Account2
import accounts.AccountPreferences
import app.analytics.core.AnalyticsSink
import contacts.ContactList
import app.chat.AppServices
import app.chat.MessageManager
import app.core2.AppState
import app.language.TextFormatter
import app.settings2.ConfigAccess
import app.ui.AppGlobals
import app.ui.EventSink
import app.ui.Logger
import app.ui.ViewInflater
import app.util2.DelegatingViewFactory

/**
 * Every member is a getter, so each access reads current AppState rather than a snapshot. When
 * AppState.getClient() is null, account, session, sender and location are null and getIsConnected
 * returns false.
 */
class AppOverlayEnvironment : OverlayEnvironment {
    override val schedule: ViewInflater
        get() = DelegatingViewFactory

    override val settings: ConfigAccess
        get() = AppState.getConfig()

    override fun getIsConnected(): Boolean = AppState.getClient()?.isSignedIn2?:false

    override val theme: TextFormatter
        get() = AppState.getLanguageManager()

    override val account: Account2?
        get() = AppState.getClient()?.currentUser

    override val logger: Logger
        get() = AppGlobals.logSink

    override val analytics: AnalyticsSink
        get() = AppServices.getLogger()

    override fun getSession(): MessageManager?
        = AppState.getClient()?.groupManager

    override val sender: EventSink?
        get() = AppState.getClient()

    override val preferences: AccountPreferences
        get() = AppState.getChannelInfo()

    override val location: ContactList?
        get() =  AppState.getClient()?.conversation
}
