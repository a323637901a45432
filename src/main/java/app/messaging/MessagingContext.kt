package app.messaging

import app.analytics.core.AnalyticsSink
import app.channel.Channel2
import app.channel.ChatUser
import contacts.ContactList
import app.chat.CallAlertSender
import app.chat.ChannelRef
import app.chat.ImageSendWorker
import app.chat.ImageUploadTask
import app.chat.Reply
import app.chat.SendAlertTask
import app.chat.SendTextTask
import app.chat.SendLocationTask
import app.chat.TextMessageRequest
import app.contacts.model.Contact
import app.crypto.Cipher
import app.dialogs.EventSink
import app.history2.BaseItem
import app.history2.MessageHistory
import app.message.BaseMessage
import app.request.MessageEntry
import app.messages.MessageStore
import app.restriction.MessageFilter
import app.restriction.RestrictionController
import app.restriction.RestrictionStatus
import app.session.SessionState
import app.settings2.ConfigAccess
import app.ui.Player
import app.ui.ScreenId
import com.seldezo.plugins.PlugInEnvironment
import org.json.JSONObject

/**
 * The services DelayedFinish depends on: contact lookup, history store, the open conversation,
 * send task creation and background execution.
 */
interface MessagingContext : SessionState {
    val isInitialised: Boolean
    fun setContact(contact: Contact?)
    fun handleCommand(command: String, json: JSONObject?): Boolean
    val isActive2: Boolean
    fun canRetry(userAttempted: Boolean): Boolean
    /**
     * DelayedFinish passes idAppId as emergencyId for channel sends and null for contact sends.
     * retry is true only when resending a saved history item.
     */
    fun createSendLocation(
        contact: Contact?,
        historyId: String?,
        latitude: Double,
        longitude: Double,
        reverseGeocodedLocation: String?,
        accuracy: Double,
        timestamp: Long,
        emergencyId: String?,
        retry: Boolean
    ): SendLocationTask
    fun queueMessage(message: BaseMessage): Boolean
    fun createTextMessage(contact: Contact?, message: String?, historyId: String?, timestamp: Long, retrying: Boolean): SendAlertTask?
    val client: Reply
    fun notifyUser(command: String, reason: String?): Boolean
    fun addSentHistory(eventId: String?, status: String, isRetry: Boolean, finished: Boolean)
    fun registerListener(listener: RestrictionController)
    val historyStore: MessageStore
    val isNetworkAvailable: Boolean
    /** The lazy timers are at work (SessionState.isLimited); the talk screen shows it. */
    val isBusy: Boolean get() = isLimited
    /**
     * The send checks: an active restriction (the MDM user-interaction one) holds sends back; a
     * user's attempt (images, locations) applies it, the text check only asks.
     */
    fun isBusy(userAttempted: Boolean): Boolean = canRetry(userAttempted)
    /** Every user plays at the same gain: per-user volume is turned off in the settings. */
    val isGainFixed: Boolean get() = logger.disablePerUserVolumeEntry().value
    val isPaused: Boolean
    fun onPendingChanged()
    fun registerHandler(handler: MessageFilter)
    val modelClient: PlugInEnvironment
    fun updateLastSeen(username: String?)
    fun isNameValid(name: String): Boolean
    fun reportError(subject: Contact?, error: String?, json: JSONObject?, retrying: Boolean, command: String?): Boolean
    fun getUserIdFor(username: String): Int
    fun addEvent(category: Int, eventId: String?, status: String, isRetry: Boolean, finished: Boolean)
    fun onAttachmentSent(cipher: Cipher?)
    val networkState: Player?
    /**
     * An incoming image is fetched at once only while signed in; otherwise it waits as failed.
     */
    fun canNotify(): Boolean = isOnline
    /**
     * Whether images come in from every channel, whatever its own image setting; no: each
     * channel's setting decides.
     */
    fun allowsAllChannelImages(): Boolean = false
    /**
     * An incoming image plays its sound unless the user is looking at the talk screen or talking.
     */
    fun isAutoPlayEnabled(): Boolean = !isPaused
    /**
     * A call alert to the user could not be sent: the screen says so (toast 4).
     */
    fun onAlertFailed(name: String?) {
        session.onContactUpdated(MessageEntry(4, settings2.findUser(name), null, null, 0L))
    }
    val userId: String?
    /** The extra fields the status update sends. */
    val statusFields: List<app.status.StatusField>
    fun getMessageStatus(message: BaseMessage): MessageFilter.NotificationPolicy
    val lastSyncTime: Long
    fun createEmergencyMessage(contact: Contact?, message: String?, level: Int, emergencyId: String?): CallAlertSender?
    fun addIncomingHistory(eventId: String?, status: String, isRetry: Boolean, finished: Boolean)
    fun addFailedHistory(eventId: String?, status: String, isRetry: Boolean, finished: Boolean)
    fun refreshContacts()
    val eventBus: EventSink
    fun updateContactLocation(contact: Contact, screenId: ScreenId)
    fun hasPendingSync(): Boolean
    /**
     * DelayedFinish calls this after each retry has finished recording its result.
     */
    fun flushPending()
    fun createImageMessage(imageBytes: ByteArray?, contentType: String?, serverAddresses: Array<String>?, serverId: String?): ImageUploadTask?
    val conversation: MessageHistory?
    fun addHistoryEntry(eventId: String?, status: String, isRetry: Boolean, finished: Boolean)
    val isOnline3: Boolean
    val database: ChannelRef
    val isReady2: Boolean
    fun createChannelMessage(channel: Channel2?, message: String?, historyId: String?, timestamp: Long): TextMessageRequest
    fun createUserMessage(user: ChatUser?, message: String?, historyId: String?, timestamp: Long, retrying: Boolean): SendTextTask
    val channels: List<RestrictionStatus>
    fun createAttachment(contact: Contact?, serverAddresses: Array<String>?, serverId: String?, source: String?, timeSent: Long, timeTaken: Long, contentType: String?, subchannel: String?, channelUser: String?): ImageSendWorker?
    val currentSession: Cipher?
    fun addAlert(eventId: String?, status: String, isRetry: Boolean, finished: Boolean)
    val settings2: ContactList
    val logger: ConfigAccess
    val preferences: AnalyticsSink
    val retryCount: Int
    fun sendToContact(contact: Contact, force: Boolean, events: ResultCallback)
    /**
     * Both send entry points in DelayedFinish post their work here and recheck the display name
     * once it runs.
     */
    fun runOnBackground(task: Runnable)
    fun sendWithStatus(contact: Contact?, item: BaseItem?, type: Int, messageId: String?, historyId: String?, retrying: Boolean)
}
