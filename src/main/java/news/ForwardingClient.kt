/*
 * Wraps another MessagingContext and forwards almost every property and call to it unchanged, so
 * callers get the delegate's behaviour with two exceptions. queueMessage never reaches the
 * delegate and returns false. preferences hands out a fresh AnalyticsSink.NoOpSink instead of the
 * delegate's sink. The wrapper keeps no state of its own beyond the delegate reference. Reads and
 * writes through it therefore act on the delegate's state and are seen by anyone holding the
 * delegate directly.
 */
package news

import app.analytics.core.AnalyticsSink
import app.channel.ChatUser
import app.channel.Channel2
import app.settings2.ConfigAccess
import contacts.ContactList
import app.chat.ImageUploadTask
import app.chat.SendLocationTask
import app.chat.SendAlertTask
import app.chat.SendTextTask
import app.chat.CallAlertSender
import app.chat.ChannelRef
import app.chat.Reply
import app.chat.TextMessageRequest
import app.chat.ImageSendWorker
import app.contacts.model.Contact
import app.crypto.Cipher
import app.history2.BaseItem
import app.history2.MessageHistory
import app.message.BaseMessage
import app.messages.MessageStore
import app.messaging.MessagingContext
import app.messaging.ResultCallback
import app.restriction.MessageFilter
import app.restriction.RestrictionController
import app.restriction.RestrictionStatus
import app.session.ChannelFactory
import app.core.Scheduler
import app.ui.EventSink
import app.ui.Logger
import app.ui.Player
import app.ui.ScreenId
import org.json.JSONObject

/**
 * Every getter here is recomputed on each read, not cached at construction, so values always track
 * the delegate's current state.
 */
class ForwardingClient(
    private val delegate: MessagingContext
) : MessagingContext {
    /**
     * Passes all six arguments on in the same order, and null contact or item is handed through
     * as-is because the wrapper does no checking of its own.
     */
    override fun sendWithStatus(
        contact: Contact?,
        item: BaseItem?,
        flags: Int,
        status: String?,
        response: String?,
        keep: Boolean
    ) {
        delegate.sendWithStatus(contact, item, flags, status, response, keep)
    }

    override val isActive: Boolean get() = delegate.isActive

    override fun addHistoryEntry(
        contact: String?,
        status: String,
        incoming: Boolean,
        hidden: Boolean
    ) {
        delegate.addHistoryEntry(contact, status, incoming, hidden)
    }

    override val isOnline3: Boolean get() = delegate.isOnline3

    override fun updateContactLocation(contact: Contact, source: ScreenId) {
        delegate.updateContactLocation(contact, source)
    }

    override val isLimited: Boolean get() = delegate.isLimited

    /**
     * Reads whatever the delegate currently holds, so a later onAttachmentSent on this wrapper is
     * visible here.
     */
    override val currentSession: Cipher?
        get() = delegate.currentSession

    override val isInitialised: Boolean
        get() = delegate.isInitialised

    /**
     * Changes the contact on the delegate itself, so any getter here that depends on the current
     * contact reflects the change.
     */
    override fun setContact(contact: Contact?) {
        delegate.setContact(contact)
    }

    override val session: EventSink
        get() = delegate.session

    /**
     * The delegate's answer is returned directly, and this wrapper adds no commands of its own and
     * rejects none.
     */
    override fun handleCommand(command: String, args: JSONObject?): Boolean {
        return delegate.handleCommand(command, args)
    }

    override val isActive2: Boolean get() = delegate.isActive2

    override fun canRetry(userAttempted: Boolean): Boolean {
        return delegate.canRetry(userAttempted)
    }

    /**
     * Coordinates, accuracy, timestamp, emergency id and retry flag are all forwarded untouched,
     * and the task returned is the one the delegate built.
     */
    override fun createSendLocation(
        contact: Contact?,
        historyId: String?,
        latitude: Double,
        longitude: Double,
        reverseGeocodedLocation: String?,
        accuracy: Double,
        timestamp: Long,
        emergencyId: String?,
        retry: Boolean
    ): SendLocationTask {
        return delegate.createSendLocation(contact, historyId, latitude, longitude, reverseGeocodedLocation, accuracy, timestamp, emergencyId, retry)
    }

    /**
     * Does not forward the message, so the delegate's queue is untouched and callers always get
     * false, whatever message they pass.
     */
    override fun queueMessage(message: BaseMessage): Boolean {
        return false
    }

    /**
     * The result callback goes straight to the delegate, so results arrive from the delegate and
     * the wrapper never sees or alters them.
     */
    override fun sendToContact(contact: Contact, value: Boolean, events: ResultCallback) {
        delegate.sendToContact(contact, value, events)
    }

    override val isReady2: Boolean get() = delegate.isReady2

    /**
     * Like addHistoryEntry, addFailedHistory and addIncomingHistory, this keeps the argument order
     * contact, status, incoming, hidden when forwarding.
     */
    override fun addSentHistory(
        contact: String?,
        status: String,
        incoming: Boolean,
        hidden: Boolean
    ) {
        delegate.addSentHistory(contact, status, incoming, hidden)
    }

    override fun addFailedHistory(
        contact: String?,
        status: String,
        incoming: Boolean,
        hidden: Boolean
    ) {
        delegate.addFailedHistory(contact, status, incoming, hidden)
    }

    override val isChatReady: Boolean get() = delegate.isChatReady

    /**
     * Returns the delegate's own list, not a copy, so changes made through it affect the
     * delegate.
     */
    override val channels: List<RestrictionStatus>
        get() = delegate.channels

    /**
     * The refresh runs on the delegate, so any contact data it reloads is what this wrapper's
     * getters then return.
     */
    override fun refreshContacts() {
        delegate.refreshContacts()
    }

    override val eventBus: app.dialogs.EventSink
        get() = delegate.eventBus

    override val modelClient: com.seldezo.plugins.PlugInEnvironment
        get() = delegate.modelClient

    override fun registerListener(restriction: RestrictionController) {
        delegate.registerListener(restriction)
    }

    override val isRegistered: Boolean
        get() = delegate.isRegistered

    override val isPaused: Boolean
        get() = delegate.isPaused

    override val logger: ConfigAccess
        get() = delegate.logger

    /**
     * The contact here is an Int, unlike the String contact of the history methods, and it is
     * forwarded as given.
     */
    override fun addEvent(
        contact: Int,
        message: String?,
        status: String,
        hidden: Boolean,
        mailbox: Boolean
    ) {
        delegate.addEvent(contact, message, status, hidden, mailbox)
    }

    override val isOnline: Boolean
        get() = delegate.isOnline

    override fun addAlert(
        message: String?,
        status: String,
        incoming: Boolean,
        hidden: Boolean
    ) {
        delegate.addAlert(message, status, incoming, hidden)
    }

    override val settings2: ContactList
        get() = delegate.settings2

    /**
     * The delegate decides threading, because the runnable is neither wrapped nor scheduled here
     * before it is handed on.
     */
    override fun runOnBackground(runnable: Runnable) {
        delegate.runOnBackground(runnable)
    }

    /**
     * Builds a new NoOpSink on every read instead of returning the delegate's sink. Analytics sent
     * through this property therefore goes to that instance and never to the delegate's sink.
     */
    override val preferences: AnalyticsSink
        get() = AnalyticsSink.NoOpSink()

    /**
     * The delegate's Boolean result is returned unchanged, and null source, error, payload or
     * details are passed through without substitution.
     */
    override fun reportError(
        source: Contact?,
        error: String?,
        payload: JSONObject?,
        retrying: Boolean,
        details: String?
    ): Boolean {
        return delegate.reportError(source, error, payload, retrying, details)
    }

    override val database: ChannelRef
        get() = delegate.database

    override val userId: String?
        get() = delegate.userId

    override val statusFields: List<app.status.StatusField>
        get() = delegate.statusFields

    override fun updateLastSeen(value: String?) {
        delegate.updateLastSeen(value)
    }

    /**
     * The result may be null because the delegate's nullable return is passed back. All nine
     * arguments keep their order.
     */
    override fun createAttachment(
        contact: Contact?,
        serverAddresses: Array<String>?,
        serverId: String?,
        reason: String?,
        timeSent: Long,
        timeTaken: Long,
        contentType: String?,
        subchannel: String?,
        status: String?
    ): ImageSendWorker? {
        return delegate.createAttachment(contact, serverAddresses, serverId, reason, timeSent, timeTaken, contentType, subchannel, status)
    }

    override val networkState: Player?
        get() = delegate.networkState

    override fun createTextMessage(
        contact: Contact?,
        message: String?,
        historyId: String?,
        timestamp: Long,
        retrying: Boolean
    ): SendAlertTask? {
        return delegate.createTextMessage(contact, message, historyId, timestamp, retrying)
    }

    override val settings: Logger
        get() = delegate.settings

    override val displayName: String?
        get() = delegate.displayName

    /**
     * The image array is passed by reference, so the delegate sees the same bytes the caller
     * holds, and changes on either side are shared.
     */
    override fun createImageMessage(
        image: ByteArray?,
        contact: String?,
        urls: Array<String>?,
        reason: String?
    ): ImageUploadTask? {
        return delegate.createImageMessage(image, contact, urls, reason)
    }

    override fun getMessageStatus(message: BaseMessage): MessageFilter.NotificationPolicy {
        return delegate.getMessageStatus(message)
    }

    override val historyStore: MessageStore
        get() = delegate.historyStore

    override val commandQueue: Scheduler
        get() = delegate.commandQueue

    override val conversation: MessageHistory?
        get() = delegate.conversation

    override val channelFactory: ChannelFactory
        get() = delegate.channelFactory

    override val isReady: Boolean
        get() = delegate.isReady

    override fun registerHandler(restriction: MessageFilter) {
        delegate.registerHandler(restriction)
    }

    /**
     * The lookup and its result belong wholly to the delegate, and no mapping is cached in the
     * wrapper.
     */
    override fun getUserIdFor(username: String): Int {
        return delegate.getUserIdFor(username)
    }

    /**
     * Forwards the cipher to the delegate, which is where currentSession later reads it from.
     */
    override fun onAttachmentSent(user: Cipher?) {
        delegate.onAttachmentSent(user)
    }

    override val retryCount: Int
        get() = delegate.retryCount

    override fun isNameValid(name: String): Boolean {
        return delegate.isNameValid(name)
    }

    override val lastSyncTime: Long
        get() = delegate.lastSyncTime

    override fun addIncomingHistory(
        contact: String?,
        status: String,
        incoming: Boolean,
        hidden: Boolean
    ) {
        delegate.addIncomingHistory(contact, status, incoming, hidden)
    }

    override val isRunning: Boolean get() = delegate.isRunning

    /**
     * Returns the delegate's request object, and a null channel is handed on rather than rejected
     * here.
     */
    override fun createChannelMessage(
        channel: Channel2?,
        message: String?,
        historyId: String?,
        timestamp: Long
    ): TextMessageRequest {
        return delegate.createChannelMessage(channel, message, historyId, timestamp)
    }

    override fun flushPending() {
        delegate.flushPending()
    }

    override val isNetworkAvailable: Boolean get() = delegate.isNetworkAvailable

    override fun createUserMessage(
        user: ChatUser?,
        message: String?,
        historyId: String?,
        timestamp: Long,
        retrying: Boolean
    ): SendTextTask {
        return delegate.createUserMessage(user, message, historyId, timestamp, retrying)
    }

    override fun onPendingChanged() {
        delegate.onPendingChanged()
    }

    override val isEnabled: Boolean get() = delegate.isEnabled

    override val client: Reply
        get() = delegate.client

    override fun notifyUser(command: String, reason: String?): Boolean {
        return delegate.notifyUser(command, reason)
    }

    override fun hasPendingSync(): Boolean = delegate.hasPendingSync()

    /**
     * Can return null when the delegate does, and the level and emergency id pass through
     * unchanged.
     */
    override fun createEmergencyMessage(
        channel: Contact?,
        message: String?,
        level: Int,
        emergencyId: String?
    ): CallAlertSender? {
        return delegate.createEmergencyMessage(channel, message, level, emergencyId)
    }
}
