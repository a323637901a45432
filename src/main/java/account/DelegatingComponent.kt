/*
 * Adapts a MessagingContext into an AccountComponent. Members that read delegate forward to it
 * unchanged with no added logic, while the account-level members come from AppState, TimerManager
 * and ProfileUpdater instead. The two sources are independent: delegate supplies commandQueue,
 * session and history, while AppState.getClient() backs client2, integrations, businessAccount,
 * accounts and preferences2, so those depend on a client being set when they are read. Only
 * stateStore, dataStore and the lazily resolved backgroundRunner are fixed per instance; the
 * remaining getters re-read their source each time.
 */
package account

import app.core2.AppState
import account.session.AuthController
import accounts.AccountPreferences
import accounts.AccountStore
import app.analytics.core.AnalyticsSink
import app.channel.Channel2
import app.channel.ChatUser
import contacts.ContactList
import app.chat.CallAlertSender
import app.chat.ChannelListener
import app.chat.ChannelRef
import app.chat.ImageSendWorker
import app.chat.ImageUploadTask
import app.chat.Reply
import app.chat.SendAlertTask
import app.chat.SendTextTask
import app.chat.SendLocationTask
import app.chat.TextMessageRequest
import app.contacts.model.Contact
import app.controls.ChannelController
import app.core.Scheduler
import app.core2.TimerManager
import app.crypto.Cipher
import app.history2.BaseItem
import app.history2.MessageHistory
import app.language.TextFormatter
import app.message.BaseMessage
import app.messages.MessageStore
import com.seldezo.plugins.PlugInEnvironment
import app.messaging.MessagingContext
import app.messaging.ResultCallback
import app.profile.ProfileUpdater
import app.restriction.MessageFilter
import app.restriction.RestrictionController
import app.restriction.RestrictionStatus
import app.session.ChannelFactory
import app.settings2.ConfigAccess
import app.ui.EventSink
import app.ui.Logger
import app.ui.Player
import app.ui.ScreenId
import integrations.Integrations
import integrations.SessionIntegrations
import org.json.JSONObject
import presence.ClientStatusListener
import presence.StatusChangeListener

/**
 * delegate is a private val, so every forwarded call for the lifetime of this object reaches the
 * same MessagingContext.
 */
class DelegatingComponent(private val delegate: MessagingContext) : AccountComponent, MessagingContext {
    /**
     * Resolved on the first read of backgroundRunner, not at construction, so TimerManager need
     * only be ready by then.
     */
    private val backgroundRunnerLazy: Lazy<Scheduler> = lazy { TimerManager.getInstance().snapshot }
    /**
     * The app's one profile updater.
     */
    override val stateStore = ProfileUpdater
    /**
     * Created once at construction from whatever AppState.getClient() returns at that moment;
     * contactStore hands back this same instance, so a client set later is not seen by it.
     */
    private val dataStore = ClientStatusListener(AppState.getClient())

    /**
     * Forwarded properties like this one read delegate on every access rather than caching, so
     * they follow changes in the delegate's state.
     */
    override val currentSession: Cipher?
        get() = delegate.currentSession

    override val preferences: AnalyticsSink
        get() = delegate.preferences

    /**
     * addAlert, addHistoryEntry, addFailedHistory, addIncomingHistory and addSentHistory share
     * this parameter list and pass it through in order; the two Booleans are positional, so
     * swapping them at a call site compiles but changes meaning.
     */
    override fun addAlert(eventId: String?, status: String, isRetry: Boolean, arg4: Boolean) {
        delegate.addAlert(eventId, status, isRetry, arg4)
    }

    override val isLimited: Boolean
        get() = delegate.isLimited

    override fun addHistoryEntry(eventId: String?, status: String, isRetry: Boolean, arg4: Boolean) {
        delegate.addHistoryEntry(eventId, status, isRetry, arg4)
    }

    override fun updateLastSeen(username: String?) {
        delegate.updateLastSeen(username)
    }

    /**
     * No filtering happens here; the policy is the delegate's result for the message.
     */
    override fun getMessageStatus(message: BaseMessage): MessageFilter.NotificationPolicy {
        return delegate.getMessageStatus(message)
    }

    override val isEnabled: Boolean
        get() = delegate.isEnabled

    override fun hasPendingSync(): Boolean {
        return delegate.hasPendingSync()
    }

    override fun addFailedHistory(eventId: String?, status: String, isRetry: Boolean, arg4: Boolean) {
        delegate.addFailedHistory(eventId, status, isRetry, arg4)
    }

    /**
     * Goes to delegate, not to backgroundRunner's TimerManager snapshot; the two need not be the
     * same scheduler.
     */
    override fun runOnBackground(runnable: Runnable) {
        delegate.runOnBackground(runnable)
    }

    override val isOnline3: Boolean
        get() = delegate.isOnline3

    /**
     * The ResultCallback is handed to the delegate, which decides when it is invoked.
     */
    override fun sendToContact(contact: Contact, force: Boolean, events: ResultCallback) {
        delegate.sendToContact(contact, force, events)
    }

    /**
     * Same pass-through as addAlert, with a leading category code passed as is.
     */
    override fun addEvent(category: Int, eventId: String?, status: String, isRetry: Boolean, arg5: Boolean) {
        delegate.addEvent(category, eventId, status, isRetry, arg5)
    }

    override val displayName: String?
        get() = delegate.displayName

    override val settings2: ContactList
        get() = delegate.settings2

    override val database: ChannelRef
        get() = delegate.database

    override fun refreshContacts() {
        delegate.refreshContacts()
    }

    /**
     * A null contact is passed through as is.
     */
    override fun setContact(contact: Contact?) {
        delegate.setContact(contact)
    }

    override fun flushPending() {
        delegate.flushPending()
    }

    override val isChatReady: Boolean
        get() = delegate.isChatReady

    override val isPaused: Boolean
        get() = delegate.isPaused

    override val session: EventSink
        get() = delegate.session

    /**
     * Returns whatever request the delegate builds; no extra fields are set here.
     */
    override fun createChannelMessage(channel: Channel2?, message: String?, historyId: String?, timestamp: Long): TextMessageRequest {
        return delegate.createChannelMessage(channel, message, historyId, timestamp)
    }

    /**
     * The Boolean returned is the delegate's own result.
     */
    override fun queueMessage(message: BaseMessage): Boolean {
        return delegate.queueMessage(message)
    }

    /**
     * The Boolean result comes straight from the delegate; the JSON may be null and is passed
     * through without inspection.
     */
    override fun handleCommand(command: String, json: JSONObject?): Boolean {
        return delegate.handleCommand(command, json)
    }

    override val lastSyncTime: Long
        get() = delegate.lastSyncTime

    override val channels: List<RestrictionStatus>
        get() = delegate.channels

    override fun canRetry(userAttempted: Boolean): Boolean {
        return delegate.canRetry(userAttempted)
    }

    override fun onAttachmentSent(cipher: Cipher?) {
        delegate.onAttachmentSent(cipher)
    }

    /**
     * All nine arguments are passed in declared order; latitude, longitude and accuracy are all
     * Double, so the compiler cannot catch a transposition.
     */
    override fun createSendLocation(contact: Contact?, historyId: String?, latitude: Double, longitude: Double, reverseGeocodedLocation: String?, accuracy: Double, timestamp: Long, emergencyId: String?, retry: Boolean): SendLocationTask {
        return delegate.createSendLocation(contact, historyId, latitude, longitude, reverseGeocodedLocation, accuracy, timestamp, emergencyId, retry)
    }

    override val isReady2: Boolean
        get() = delegate.isReady2

    /**
     * Nullable result: callers must handle the delegate returning no task.
     */
    override fun createTextMessage(contact: Contact?, message: String?, historyId: String?, timestamp: Long, retrying: Boolean): SendAlertTask? {
        return delegate.createTextMessage(contact, message, historyId, timestamp, retrying)
    }

    /**
     * Nothing is stored here; the filter goes straight to delegate.
     */
    override fun registerHandler(restriction: MessageFilter) {
        delegate.registerHandler(restriction)
    }

    override fun addIncomingHistory(eventId: String?, status: String, isRetry: Boolean, arg4: Boolean) {
        delegate.addIncomingHistory(eventId, status, isRetry, arg4)
    }

    override val isNetworkAvailable: Boolean
        get() = delegate.isNetworkAvailable

    override val client: Reply
        get() = delegate.client

    override val historyStore: MessageStore
        get() = delegate.historyStore

    /**
     * The message storage, which ShiftManager registers with.
     */
    val messages: MessageStore
        get() = historyStore

    /**
     * Byte array, content type and server list go through untouched; the result may be null.
     */
    override fun createImageMessage(imageBytes: ByteArray?, contentType: String?, serverAddresses: Array<String>?, serverId: String?): ImageUploadTask? {
        return delegate.createImageMessage(imageBytes, contentType, serverAddresses, serverId)
    }

    override val isRunning: Boolean
        get() = delegate.isRunning

    /**
     * Returns the delegate's Boolean unchanged; subject, JSON and the trailing String may each be
     * null.
     */
    override fun reportError(subject: Contact?, error: String?, json: JSONObject?, retrying: Boolean, arg5: String?): Boolean {
        return delegate.reportError(subject, error, json, retrying, arg5)
    }

    /**
     * Getters from here on are evaluated on each read, apart from backgroundRunner and
     * contactStore, which return fixed instances.
     */
    override val channelFactory: ChannelFactory
        get() = delegate.channelFactory
    /**
     * Fetched from AppState on each read, so a caller holding the returned Scheduler keeps the
     * instance that was current at that moment.
     */
    override val mainRunner: Scheduler
        get() = AppState.getUiRunner()
    override val contactStore: StatusChangeListener
        get() = this.dataStore
    override val backgroundRunner: Scheduler
        get() = this.backgroundRunnerLazy.value
    /**
     * Null when AppState.getClient() is null.
     */
    override val client2: ChannelListener?
        get() = AppState.getClient()?.eventHandler
    /**
     * Builds a new SessionIntegrations on every read. It throws NullPointerException if
     * AppState.getClient() is null.
     */
    override val integrations: Integrations
        get() = SessionIntegrations(AppState.getClient()!!)
    /**
     * Null when AppState.getClient() is null.
     */
    override val businessAccount: ChannelController?
        get() = AppState.getClient()?.emergencyManager
    /**
     * Throws NullPointerException if AppState.getClient() or its account store is null.
     */
    override val accounts: AccountStore
        get() = AppState.getClient()!!.userState!!
    /**
     * Taken from AppState.getChannelInfo() on each read; unlike the client-backed getters it has
     * no null assertion here.
     */
    override val accountsEnv: AccountPreferences
        get() = AppState.getChannelInfo()
    /**
     * Unlike the runners above, commandQueue comes from delegate.
     */
    override val commandQueue: Scheduler
        get() = delegate.commandQueue
    override val settings: Logger
        get() = delegate.settings
    /**
     * The language manager from AppState serves as the TextFormatter and is re-read on each
     * access.
     */
    override val metrics: TextFormatter
        get() = AppState.getLanguageManager()
    /**
     * The client object itself is returned as the AuthController; reading this with no client set
     * throws NullPointerException.
     */
    override val preferences2: AuthController
        get() = AppState.getClient()!!
    override val networkState: Player?
        get() = delegate.networkState
    override val conversation: MessageHistory?
        get() = delegate.conversation
    /**
     * Fully qualified because EventSink is already imported from app.ui for session; the two are
     * different types.
     */
    override val eventBus: app.dialogs.EventSink
        get() = delegate.eventBus
    override val logger: ConfigAccess
        get() = delegate.logger
    override val modelClient: PlugInEnvironment
        get() = delegate.modelClient
    override val userId: String?
        get() = delegate.userId
    override val statusFields: List<app.status.StatusField>
        get() = delegate.statusFields
    override val retryCount: Int
        get() = delegate.retryCount
    override val isOnline: Boolean
        get() = delegate.isOnline

    override fun notifyUser(command: String, reason: String?): Boolean {
        return delegate.notifyUser(command, reason)
    }

    /**
     * Nine positional arguments, five of them String? and two Long, are forwarded in order;
     * reordering parameters here would compile and silently mix them.
     */
    override fun createAttachment(
        contact: Contact?,
        serverAddresses: Array<String>?,
        serverId: String?,
        source: String?,
        timeSent: Long,
        timeTaken: Long,
        contentType: String?,
        subchannel: String?,
        channelUser: String?
    ): ImageSendWorker? {
        return delegate.createAttachment(contact, serverAddresses, serverId, source, timeSent, timeTaken, contentType, subchannel, channelUser)
    }

    override fun onPendingChanged() {
        delegate.onPendingChanged()
    }

    override fun addSentHistory(eventId: String?, status: String, isRetry: Boolean, arg4: Boolean) {
        delegate.addSentHistory(eventId, status, isRetry, arg4)
    }

    /**
     * Takes a ChatUser rather than a Contact, unlike createTextMessage, and returns a non-null
     * SendTextTask.
     */
    override fun createUserMessage(user: ChatUser?, message: String?, historyId: String?, timestamp: Long, retrying: Boolean): SendTextTask {
        return delegate.createUserMessage(user, message, historyId, timestamp, retrying)
    }

    /**
     * Forwards the item, numeric type and both ids unchanged.
     */
    override fun sendWithStatus(contact: Contact?, item: BaseItem?, type: Int, messageId: String?, historyId: String?, arg6: Boolean) {
        delegate.sendWithStatus(contact, item, type, messageId, historyId, arg6)
    }

    override fun isNameValid(name: String): Boolean {
        return delegate.isNameValid(name)
    }

    /**
     * The level Int and emergencyId pass through unchanged; a null sender from the delegate is
     * returned as null.
     */
    override fun createEmergencyMessage(contact: Contact?, message: String?, level: Int, emergencyId: String?): CallAlertSender? {
        return delegate.createEmergencyMessage(contact, message, level, emergencyId)
    }

    override val isActive: Boolean
        get() = delegate.isActive

    override val isRegistered: Boolean
        get() = delegate.isRegistered

    override fun updateContactLocation(contact: Contact, source: ScreenId) {
        delegate.updateContactLocation(contact, source)
    }

    override val isActive2: Boolean
        get() = delegate.isActive2

    override val isInitialised: Boolean
        get() = delegate.isInitialised

    /**
     * The Int result is whatever delegate returns for the username; no lookup happens here.
     */
    override fun getUserIdFor(username: String): Int {
        return delegate.getUserIdFor(username)
    }

    override val isReady: Boolean
        get() = delegate.isReady

    override fun registerListener(restriction: RestrictionController) {
        delegate.registerListener(restriction)
    }
}
