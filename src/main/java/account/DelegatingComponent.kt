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
import app.chat.SendLocationTask
import app.chat.SendTextTask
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
 * MessagingContext members are forwarded to delegate. AccountComponent members are served from
 * AppServices, TimerManager and ProfileUpdater instead.
 */
class DelegatingComponent(private val delegate: MessagingContext) : AccountComponent, MessagingContext {
    /**
     * Resolved on the first read of backgroundRunner, not at construction, so TimerManager need
     * only be ready by then.
     */
    private val backgroundRunnerLazy: Lazy<Scheduler> = lazy { TimerManager.getInstance().snapshot }
    /**
     * Read once at construction, so later changes to ProfileUpdater.instance are not returned
     * here.
     */
    override val stateStore = ProfileUpdater.instance
    /**
     * Receives the client value present at construction. contactStore returns this same instance
     * on every read.
     */
    private val dataStore = ClientStatusListener(AppState.getClient())

    /**
     * Every forwarding method passes its arguments unchanged and returns the delegate's result as
     * is.
     */
    override fun getCurrentSession(): Cipher? {
        return delegate.getCurrentSession()
    }

    override fun getPreferences(): AnalyticsSink {
        return delegate.getPreferences()
    }

    override fun addAlert(arg1: String?, status: String, arg3: Boolean, arg4: Boolean) {
        delegate.addAlert(arg1, status, arg3, arg4)
    }

    override fun isBlocked(): Boolean {
        return delegate.isBlocked()
    }

    override fun addHistoryEntry(arg1: String?, status: String, arg3: Boolean, arg4: Boolean) {
        delegate.addHistoryEntry(arg1, status, arg3, arg4)
    }

    override fun updateLastSeen(arg1: String?) {
        delegate.updateLastSeen(arg1)
    }

    override fun getMessageStatus(message: BaseMessage): MessageFilter.NotificationPolicy {
        return delegate.getMessageStatus(message)
    }

    override fun isEnabled(): Boolean {
        return delegate.isEnabled()
    }

    override fun hasPendingSync(): Boolean {
        return delegate.hasPendingSync()
    }

    override fun addFailedHistory(arg1: String?, status: String, arg3: Boolean, arg4: Boolean) {
        delegate.addFailedHistory(arg1, status, arg3, arg4)
    }

    override fun runOnBackground(runnable: Runnable) {
        delegate.runOnBackground(runnable)
    }

    override fun isOnline3(): Boolean {
        return delegate.isOnline3()
    }

    override fun sendToContact(contact: Contact, arg2: Boolean, events: ResultCallback) {
        delegate.sendToContact(contact, arg2, events)
    }

    override fun addEvent(arg1: Int, arg2: String?, status: String, arg4: Boolean, arg5: Boolean) {
        delegate.addEvent(arg1, arg2, status, arg4, arg5)
    }

    override fun getActiveChannelName(): String? {
        return delegate.getActiveChannelName()
    }

    override fun getSettings2(): ContactList {
        return delegate.getSettings2()
    }

    override fun getDatabase(): ChannelRef {
        return delegate.getDatabase()
    }

    override fun refreshContacts() {
        delegate.refreshContacts()
    }

    override fun setContact(arg1: Contact?) {
        delegate.setContact(arg1)
    }

    override fun flushPending() {
        delegate.flushPending()
    }

    override fun isPending(): Boolean {
        return delegate.isPending()
    }

    override fun isPaused(): Boolean {
        return delegate.isPaused()
    }

    override fun getEventSink(): EventSink? {
        return delegate.getEventSink()
    }

    override fun createChannelMessage(arg1: Channel2?, arg2: String?, arg3: String?, arg4: Long): TextMessageRequest {
        return delegate.createChannelMessage(arg1, arg2, arg3, arg4)
    }

    override fun queueMessage(message: BaseMessage): Boolean {
        return delegate.queueMessage(message)
    }

    override fun handleCommand(command: String, arg2: JSONObject?): Boolean {
        return delegate.handleCommand(command, arg2)
    }

    override fun getLastSyncTime(): Long {
        return delegate.getLastSyncTime()
    }

    override fun getChannels(): List<RestrictionStatus> {
        return delegate.getChannels()
    }

    override fun canRetry(arg1: Boolean): Boolean {
        return delegate.canRetry(arg1)
    }

    override fun onAttachmentSent(arg1: Cipher?) {
        delegate.onAttachmentSent(arg1)
    }

    override fun createSendLocation(arg1: Contact?, arg2: String?, arg3: Double, arg4: Double, arg5: String?, arg6: Double, arg7: Long, arg8: String?, arg9: Boolean): SendLocationTask {
        return delegate.createSendLocation(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9)
    }

    override fun isReady2(): Boolean {
        return delegate.isReady2()
    }

    override fun createTextMessage(arg1: Contact?, arg2: String?, arg3: String?, arg4: Long, arg5: Boolean): SendAlertTask? {
        return delegate.createTextMessage(arg1, arg2, arg3, arg4, arg5)
    }

    override fun registerHandler(restriction: MessageFilter) {
        delegate.registerHandler(restriction)
    }

    override fun addIncomingHistory(arg1: String?, status: String, arg3: Boolean, arg4: Boolean) {
        delegate.addIncomingHistory(arg1, status, arg3, arg4)
    }

    override fun isNetworkAvailable(): Boolean {
        return delegate.isNetworkAvailable()
    }

    override fun getClient(): Reply {
        return delegate.getClient()
    }

    override fun getHistoryStore(): MessageStore {
        return delegate.getHistoryStore()
    }

    override fun createImageMessage(arg1: ByteArray?, arg2: String?, arg3: Array<out String?>?, arg4: String?): ImageUploadTask? {
        return delegate.createImageMessage(arg1, arg2, arg3, arg4)
    }

    override fun isRunning(): Boolean {
        return delegate.isRunning()
    }

    override fun reportError(arg1: Contact?, arg2: String?, arg3: JSONObject?, arg4: Boolean, arg5: String?): Boolean {
        return delegate.reportError(arg1, arg2, arg3, arg4, arg5)
    }

    /**
     * Getters from here on are evaluated on each read, apart from backgroundRunner and
     * contactStore, which return fixed instances.
     */
    override val channelFactory: ChannelFactory
        get() = delegate.channelFactory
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
        get() = AppState.getClient()?.locationSenderRef
    /**
     * Throws NullPointerException if AppState.getClient() is null.
     */
    override val accounts: AccountStore
        get() = AppState.getClient()!!.accounts
    override val accountsEnv: AccountPreferences
        get() = AppState.getChannelInfo()
    /**
     * Unlike the runners above, scheduler comes from delegate.
     */
    override val scheduler: Scheduler
        get() = delegate.scheduler
    override val logSink: Logger
        get() = delegate.logSink
    override val metrics: TextFormatter
        get() = AppState.getLanguageManager()
    /**
     * The client itself serves as the AuthController, so this throws NullPointerException when it
     * is null.
     */
    override val preferences2: AuthController
        get() = AppState.getClient()!!
    override val networkState: Player?
        get() = delegate.networkState
    override val conversation: MessageHistory?
        get() = delegate.conversation
    override val eventBus: EventSink?
        get() = delegate.eventBus
    override val logger: ConfigAccess
        get() = delegate.logger
    override val userId: String?
        get() = delegate.userId
    override val retryCount: Int
        get() = delegate.retryCount
    override fun isSilenced(): Boolean {
        return delegate.isSilenced()
    }

    override fun notifyUser(command: String, arg2: String?): Boolean {
        return delegate.notifyUser(command, arg2)
    }

    override fun createAttachment(
        arg1: Contact?,
        arg2: Array<out String?>?,
        arg3: String?,
        arg4: String?,
        arg5: Long,
        arg6: Long,
        arg7: String?,
        arg8: String?,
        arg9: String?
    ): ImageSendWorker? {
        return delegate.createAttachment(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9)
    }

    override fun onPendingChanged() {
        delegate.onPendingChanged()
    }

    override fun addSentHistory(arg1: String?, status: String, arg3: Boolean, arg4: Boolean) {
        delegate.addSentHistory(arg1, status, arg3, arg4)
    }

    override fun createUserMessage(arg1: ChatUser?, arg2: String?, arg3: String?, arg4: Long, arg5: Boolean): SendTextTask {
        return delegate.createUserMessage(arg1, arg2, arg3, arg4, arg5)
    }

    override fun sendWithStatus(arg1: Contact?, arg2: BaseItem?, arg3: Int, arg4: String?, arg5: String?, arg6: Boolean) {
        delegate.sendWithStatus(arg1, arg2, arg3, arg4, arg5, arg6)
    }

    override fun isNameValid(name: String): Boolean {
        return delegate.isNameValid(name)
    }

    override fun createEmergencyMessage(arg1: Contact?, arg2: String?, arg3: Int, arg4: String?): CallAlertSender? {
        return delegate.createEmergencyMessage(arg1, arg2, arg3, arg4)
    }

    override fun isActive(): Boolean {
        return delegate.isActive()
    }

    override fun isAttached(): Boolean {
        return delegate.isAttached()
    }

    override fun updateContactLocation(contact: Contact, source: ScreenId) {
        delegate.updateContactLocation(contact, source)
    }

    override fun isActive2(): Boolean {
        return delegate.isActive2()
    }

    override fun isInitialised(): Boolean {
        return delegate.isInitialised()
    }

    override fun getUserIdFor(username: String): Int {
        return delegate.getUserIdFor(username)
    }

    override fun isBusy(): Boolean {
        return delegate.isBusy()
    }

    override fun registerListener(restriction: RestrictionController) {
        delegate.registerListener(restriction)
    }
}
