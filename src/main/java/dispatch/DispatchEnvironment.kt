/*
 * Implements CallContext for dispatch by wiring the session manager and a status-code bus to the
 * dispatch plugin, notifier, event handler and call controller, and by exposing app-wide services
 * through the context's properties. Construction subscribes to bus codes that refresh or release
 * dispatch calls and registers two call filters with the contacts store. Most properties are
 * computed on every read, several by building a new object. The controller, repository and event
 * handler are single instances held for the environment's lifetime. The notifier and plugin are
 * also single instances, created lazily.
 */
package dispatch

import app.navigation.ActivityNavigator
import app.analytics.CallEventLogger
import app.avatar.AvatarRenderer
import app.calls.CallChannel
import app.calls.CallContext
import app.calls.CallFilter
import app.calls.CallListener
import app.calls.CallUpdateListener
import app.calls.DispatchListener
import app.calls.DispatchPlugin
import app.calls.MutedCallFilter
import app.chat.AppServices
import app.chat.SessionManager
import app.contacts.model.ContactEvents
import app.contacts.model.ContactList
import app.core.Scheduler
import app.core2.AppState
import app.core2.TimerManager
import app.history2.MessageBuilder
import app.history2.TaskThrottle
import app.language.TextFormatter
import app.message.BaseMessage
import app.message.CallManager
import app.message.MessageParser
import app.messaging.ImageMessageHandler
import app.navigation.Navigator
import app.notifications.ChannelListener
import app.notifications.SequentialCallNotifier
import app.request.PendingAction
import app.request.RecipientSet
import app.settings2.AppSettings
import app.status.StatusCodeSource
import app.tracker.ActivityTracker
import app.ui.AccountRepository
import app.ui.AccountRepositoryImpl
import app.ui.AppGlobals
import app.ui.DisplayNames
import app.ui.Logger
import app.ui.Player
import com.seldezo.platform.plugins.PlugInEnvironmentHolder
import com.seldezo.ui.TileIcons
import com.seldezo.ui.Svc
import io.reactivex.rxjava3.disposables.CompositeDisposable

class DispatchEnvironment(
    private val client: SessionManager,
    private val pttBus: StatusCodeSource
) : CallContext {
    /**
     * The controller and event handler receive this environment during construction and read its
     * members only when their callbacks run.
     */
    private val callController: DispatchCallController = DispatchCallController(this.client, this)
    private val operations: AccountRepositoryImpl = AccountRepositoryImpl()
    /**
     * Created on first use; notifyChannelUpdated and storeOf both force it, so the plugin
     * environment's notifier must be available by then.
     */
    private val store: kotlin.Lazy<SequentialCallNotifier> = lazy { SequentialCallNotifier(this, PlugInEnvironmentHolder.environment.getNotifier()) }
    private val callHandler: kotlin.Lazy<DispatchPlugin> = lazy { DispatchPlugin(this) }
    /**
     * The supplier re-reads the client's message view on every call, so the handler sees the
     * current view, which may be null.
     */
    private val eventHandler: DispatchEventHandler = DispatchEventHandler(this) { this@DispatchEnvironment.client.getMessageView() }

    /**
     * Bus codes map to dispatcher actions. Code 1 refreshes channels. Codes 22 and 23 clear the
     * notifier, and 23 also releases all calls with false. Code 21 releases all calls with the
     * PendingAction's primary flag, or false for any other payload. Code 158 refreshes all calls.
     * Code 7 refreshes channels only for a partial RecipientSet.
     */
    init {
        val bus = pttBus
        // Reading dispatcher inside the handlers creates the lazy plugin on the first event rather
        // than at construction.
        CompositeDisposable(bus.subscribeCode(1) {
            dispatcher.refreshDispatchChannels()
        }, bus.subscribeCodes(setOf(22, 23)) { message ->
            store.value.onCleared()
            if (message.code == 23) {
                dispatcher.releaseAllCalls(false)
            }
        }, bus.subscribeCode(21) { message ->
            dispatcher.releaseAllCalls((message as? PendingAction)?.primary ?: false)
        }, bus.subscribeCode(158) {
            dispatcher.refreshAllCalls()
        }, bus.subscribeCode(7) { recipientSet ->
            if (recipientSet is RecipientSet && recipientSet.isPartial()) {
                dispatcher.refreshDispatchChannels()
            }
        })
        // Each filter is registered only if the contacts store exists at construction, and the
        // store is looked up separately for each. The muted filter reads the contact list and
        // account id through lambdas, so it sees later changes.
        val handlerStore = AppState.getContactsStore()
        if (handlerStore != null) {
            handlerStore.registerHandler(MutedCallFilter({ this.client.contactList }, { this.client.getAccountId() }))
        }
        val filterStore = AppState.getContactsStore()
        if (filterStore != null) {
            filterStore.registerHandler(CallFilter(this))
        }
    }

    override val featureFlags: StatusCodeSource
        get() = pttBus

    override val authSession: AvatarRenderer
        get() = TileIcons()

    override val settings: Navigator
        get() = ActivityNavigator(AppGlobals.appContext)

    /**
     * Builds a new logger on each call from the shared services and the current client's account
     * id and version name; both values are null when there is no client.
     */
    override fun findChannel(channelName: String?): CallEventLogger? {
        if (channelName == null) return null
        return CallEventLogger(
            AppServices.getLogger(),
            AppServices.getProxy(),
            AppState.getClient()?.accountId,
            AppState.getClient()?.versionName,
            channelName
        )
    }

    /**
     * Each read builds a new handler. getStatusStore must be non-null or !! throws a
     * NullPointerException, while a null contacts store is passed on as is.
     */
    override val callEvents: CallUpdateListener
        get() {
        val contactsStore = AppState.getContactsStore()
        val dataCallback = AppState.getStatusStore()!!
        val messageBuilder = MessageBuilder.DefaultMessageBuilder
        val imageHandler = ImageMessageHandler(contactsStore, dataCallback, null, null, messageBuilder)
        val messageView = client.getMessageView()
        val throttle = TaskThrottle.getInstance()
        return ChannelDispatchHandler(messageView, throttle, imageHandler)
    }

    /**
     * The notifier is updated before the client's listing is refreshed for the channel.
     */
    override fun notifyChannelUpdated(channel: CallChannel) {
        store.value.onChannelUpdated(channel)
        client.updateListing(true, channel)
    }

    override val backgroundRunner: Scheduler
        get() = AppState.getUiRunner()

    override val notifier: ContactEvents
        get() = AppState.getLazyContacts()

    override val accountStore: AccountRepository
        get() = operations

    override val audioDevice: ActivityTracker
        get() = AppState.getLazyTimers()

    override val callEventListener: CallListener
        get() = eventHandler

    /**
     * Each read creates a new parser over the current contact list; the contacts store must exist,
     * as !! enforces.
     */
    override val callFactory: MessageParser<out BaseMessage>
        get() {
        val contacts = socket
        return app.messaging.CommandMessageParser(contacts, AppState.getContactsStore()!!)
    }

    override val callManager: CallManager
        get() {
        return client.messageManager
    }

    override val callState: DispatchListener
        get() = callController

    /**
     * Returns the same lazily built plugin on every read.
     */
    override val dispatcher: DispatchPlugin
        get() = callHandler.value

    override val eventBus: TextFormatter
        get() = AppState.getLanguageManager()

    override val httpClient: AppSettings
        get() = AppState.getConfig()

    override val logger: Logger
        get() = AppGlobals.logSink

    /**
     * Each read takes the timer manager's current snapshot.
     */
    override val mainRunner: Scheduler
        get() = TimerManager.getInstance().snapshot

    override val sessionId: String?
        get() = client.getVersionName()

    override val socket: ContactList
        get() = client.contactList

    override val token: String?
        get() = client.getAccountId()

    override val userStore: DisplayNames
        get() = AppGlobals.displayNames

    override val isConnected: Boolean
        get() = client.isConnected()

    /**
     * Shows the given string as a toast; nothing is stored.
     */
    override fun setEndpoint(error: String) {
        Svc.showToast(error, null)
    }

    override val voiceService: Player
        get() = client.alerter

    companion object {

        /**
         * These expose the private client and notifier outside the class; storeOf creates the
         * notifier if it does not exist yet.
         */
        @JvmStatic
        fun clientOf(environment: DispatchEnvironment): SessionManager = environment.client

        @JvmStatic
        fun storeOf(environment: DispatchEnvironment): ChannelListener = environment.store.value
    }
}
