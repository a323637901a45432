/*
 * Declares the services and state that a call-handling component reads from its context, such as
 * background and main schedulers, stores, listeners and connection status. It also lets that
 * component set an endpoint, look up a channel's logger and report a changed channel. The declared
 * type, not the property name, tells what each member provides; httpClient, for instance, is an
 * AppSettings.
 */
package app.calls

import app.analytics.CallEventLogger
import app.avatar.AvatarRenderer
import app.contacts.model.ContactEvents
import app.contacts.model.ContactList
import app.core.Scheduler
import app.language.TextFormatter
import app.message.BaseMessage
import app.message.CallManager
import app.message.MessageParser
import app.navigation.Navigator
import app.settings2.AppSettings
import app.status.StatusCodeSource
import app.tracker.ActivityTracker
import app.ui.AccountRepository
import app.ui.DisplayNames
import app.ui.Logger
import app.ui.Player

interface CallContext {
    val notifier: ContactEvents
    val dispatcher: DispatchPlugin
    val callFactory: MessageParser<out BaseMessage>?
    val token: String?
    val sessionId: String?
    val socket: ContactList
    val eventBus: TextFormatter
    val callManager: CallManager
    val backgroundRunner: Scheduler
    val mainRunner: Scheduler
    val callEvents: CallUpdateListener
    val userStore: DisplayNames
    val logger: Logger
    val httpClient: AppSettings
    val accountStore: AccountRepository
    val featureFlags: StatusCodeSource
    val callState: DispatchListener
    val settings: Navigator
    val callEventListener: CallListener
    val isConnected: Boolean
    val authSession: AvatarRenderer

    val audioDevice: ActivityTracker

    /**
     * May be null, so callers must cope with no player being present.
     */
    val voiceService: Player?

    /**
     * Sets the endpoint for this call context.
     * */
    fun setEndpoint(error: String)
    fun findChannel(channel: String?): CallEventLogger?
    fun notifyChannelUpdated(channel: CallChannel)
}
