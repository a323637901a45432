/*
 * Implements the messaging context and the session state for the chat screens. Most members
 * forward to the wrapped SessionState, the SessionManager or app-wide singletons such as the
 * AppState config and AppGlobals. The delegate keeps three pieces of state of its own. One is the
 * cipher last given to onAttachmentSent, which the send factories attach. The other two are lists
 * of status restriction controllers and message filters, each locked on itself. The factories
 * build text, alert, location, image and channel send tasks and return them to the caller.
 * reportError hands server errors to a background task, handleContactError, which turns error
 * strings into updates on the session sink.
 */
package app.messaging

import events.Event
import app.chat.AppServices
import app.chat.Reply
import app.chat.SendAlertTask
import app.chat.SendTextTask
import app.chat.SendLocationTask
import app.chat.SessionManager
import app.chat.Sessions
import app.chat.SubscribeTask2
import app.chat.ImageSendWorker
import app.chat.ImageUploadTask
import app.chat.CallAlertSender
import app.chat.ChannelRef
import app.chat.TextMessageRequest
import app.chat.ContactAddRequest
import app.channel.AdhocChat
import app.channel.Channel2
import app.channel.ChatEntry
import app.channel.ChatUser
import contacts.ContactList
import app.ui.AppGlobals
import app.ui.EventSink
import app.ui.Logger
import app.ui.MainTab
import app.ui.Player
import app.ui.ScreenId
import app.ui.SyncController
import app.core.Scheduler
import app.core.ServerClock
import app.core2.AppState
import app.core2.ImageUtils
import app.core2.TimerManager
import app.crypto.Cipher
import app.history2.BaseItem
import app.history2.HistoryQueue
import app.history2.MessageHistory
import app.message.BaseMessage
import app.messages.MessageStore
import app.request.MessageEntry
import app.request.RecipientSet
import app.request.SessionRequest
import app.request.ThrottledRequest
import app.restriction.MessageFilter
import app.restriction.RestrictionController
import app.restriction.RestrictionStatus
import app.session.ChannelFactory
import app.session.SessionState
import app.settings2.ConfigAccess
import app.analytics.core.AnalyticsSink
import app.account.AccountDisplayName
import app.contacts.model.Contact
import app.util2.StringUtils
import app.profile2.ChannelSettings
import com.seldezo.plugins.PlugInEnvironment
import org.json.JSONObject
import com.seldezo.platform.plugins.PlugInEnvironmentHolder
import com.seldezo.platform.plugins.PlugInServices

/**
 * The SessionState members forward to state, so state must be a different object from this
 * delegate. If it were the same object, those getters would call themselves.
 */
class ChatDelegate(
    private val sessionManager: SessionManager,
    private val state: SessionState
) : MessagingContext, SessionState {
    override val isRunning: Boolean
        get() = state.isRunning

    override val isLimited: Boolean
        get() = state.isLimited

    /**
     * Stays null until onAttachmentSent stores a cipher.
     */
    override val currentSession: Cipher?
        get() = audioSession

    override val isEnabled: Boolean
        get() = state.isEnabled

    override val client: Reply
        get() = sessionManager.recentCallAlertFilter

    override val isOnline: Boolean
        get() = state.isOnline

    /** The contact list is still loading: the screens' sends wait until it is there. */
    override val isBusy: Boolean
        get() = !isReady2

    /**
     * True once the contact list has loaded or the roster is empty. isBusy is its negation.
     */
    override val isReady2: Boolean
        get() = settings2.isLoaded() || settings2.isEmptyRoster()

    override val isRegistered: Boolean
        get() = state.isRegistered

    override val isActive: Boolean
        get() = state.isActive

    override val userId: String?
        get() = sessionManager.accountId

    /** No part of the app adds fields to the status update. */
    override val statusFields: List<app.status.StatusField>
        get() = emptyList()

    override val networkState: Player?
        get() = AppState.getSessionState()

    override val isActive2: Boolean
        get() = AppGlobals.permissions.isNetworkAvailable

    override val logger: ConfigAccess
        get() = AppState.getConfig()

    /**
     * Read by isReady2 and isNameValid, and passed to AccountDisplayName in every send factory.
     */
    override val settings2: ContactList
        get() = sessionManager.contactList

    override val session: EventSink
        get() = state.session

    override val settings: Logger
        get() = state.settings

    override val preferences: AnalyticsSink
        get() = AppServices.getLogger()

    override val modelClient: PlugInEnvironment
        get() = PlugInEnvironmentHolder.environment

    override val eventBus: app.dialogs.EventSink
        get() = PlugInServices.instance.uiHost

    override val displayName: String?
        get() = state.displayName

    override val historyStore: MessageStore
        get() = sessionManager.recents

    override val commandQueue: Scheduler
        get() = state.commandQueue

    override val conversation: MessageHistory?
        get() = sessionManager.messageView

    override val channelFactory: ChannelFactory
        get() = state.channelFactory

    override val isReady: Boolean
        get() = state.isReady

    override val isChatReady: Boolean
        get() = state.isChatReady

    override val database: ChannelRef
        get() = sessionManager.selectedContact

    /**
     * Replaced on each onAttachmentSent call. createTextMessage, createUserMessage and
     * createSendLocation pass it only while online, and createSendLocation only for users.
     * createAttachment passes it whatever the online state.
     */
    private var audioSession: Cipher? = null
    /**
     * Kept in registration order. Each read, iteration and add locks on this list, and the first
     * controller that accepts a command ends the search.
     */
    private val statusRestrictions = ArrayList<RestrictionController>()
    /**
     * Each evaluation and add locks on this list.
     */
    private val messageRestrictions = ArrayList<MessageFilter>()

    /**
     * Offers the command to each controller in registration order and stops at the first that
     * returns true. It returns false when none accepts or the list is empty. Returning inside the
     * block releases the lock.
     */
    override fun notifyUser(command: String, reason: String?): Boolean {
        synchronized(statusRestrictions) {
            for (rc in statusRestrictions) {
                if (rc.runCommandWithReason(command, reason)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Talking alone is enough to report true. Otherwise all three must hold: the UI is visible,
     * the TALK tab is current and the message manager is receiving.
     */
    override val isPaused: Boolean get() {
        val uiManager = AppGlobals.uiManager
        if (uiManager.isTalking) {
            return true
        }
        return uiManager.isVisible && uiManager.currentTab == MainTab.TALK && sessionManager.getMessageManager().isReceiving()
    }

    /**
     * Builds a new list of statuses under the lock, so the caller can iterate without holding it.
     */
    override val channels: List<RestrictionStatus> get() {
        synchronized(statusRestrictions) {
            return statusRestrictions.map { it.status }
        }
    }

    override fun updateLastSeen(username: String?) {
        sessionManager.refreshUser(username)
    }

    /**
     * Does nothing when there is no conversation or state is not ready.
     */
    override fun flushPending() {
        val conv = conversation
        if (conv != null && isReady) {
            conv.clearMessageCache()
        }
    }

    override fun onPendingChanged() {
        sessionManager.dispatch(Event(46))
    }

    override fun refreshContacts() {
        sessionManager.dispatch(Event(87))
    }

    override fun isNameValid(name: String): Boolean {
        // Whether the user is muted: online and offline, the contact list's muted users (the
        // account preferences' contains adds a name to its list, it does not look one up).
        return if (isOnline) {
            settings2.isMuted(name)
        } else {
            settings2.isMuted(name)
        }
    }

    /**
     * The result is passed to the send tasks as their pending flag. It is false whenever offline,
     * whatever the server-history setting says.
     */
    override fun hasPendingSync(): Boolean {
        return isOnline && logger.serverHistoryEntry().value
    }

    /**
     * Returns true when at least one filter evaluates the message as BLOCKED. The message is then
     * reported through sendWithStatus with a null item and HistoryQueue.appId as the history id.
     * With no filters nothing is blocked and the method returns false.
     */
    override fun queueMessage(message: BaseMessage): Boolean {
        val blocked: Boolean
        synchronized(messageRestrictions) {
            blocked = messageRestrictions.any { it.evaluate(message) == MessageFilter.NotificationPolicy.BLOCKED }
            if (blocked) {
                // This runs while the filter lock is still held, so a concurrent registerHandler
                // waits until the report is done.
                sendWithStatus(message.contact, null, message.kind, message.messageId, HistoryQueue.appId, message.isIncoming())
            }
        }
        return blocked
    }

    /**
     * A null contact returns false at once. The display name is captured here so the background
     * handler can drop the error if the session changed before it runs.
     */
    override fun reportError(contact: Contact?, error: String?, data: JSONObject?, isResend: Boolean, type: String?): Boolean {
        contact ?: return false
        val uid = displayName
        runOnBackground(Runnable {
            handleContactError(this, uid, contact, error, isResend, type, data)
        })
        // Computed at once, not from the handler's outcome. It is true only for a Channel2 with
        // one of these five strings. For example, a channel with "kicked" gives true, while a
        // ChatUser with "kicked" or a channel with "muted" gives false.
        return contact is Channel2 && (error == "channel busy" || error == "channel full" || error == "blocked" || error == "kicked" || error == "invalid password")
    }

    override fun getMessageStatus(message: BaseMessage): MessageFilter.NotificationPolicy {
        var status: MessageFilter.NotificationPolicy
        synchronized(messageRestrictions) {
            // The most restrictive policy of all filters wins
            val policies = MessageFilter.NotificationPolicy.values()
            // Each filter's policy is turned into its ordinal and the largest is kept. For
            // example, filters returning ordinals 1 and 3 give policies[3]. With no filters
            // maxOrNull is null, so the first declared policy is used.
            val highest = messageRestrictions.map { it.evaluate(message) }
                .map { it.ordinal }
                .maxOrNull()
            status = policies[highest ?: 0]
        }
        return status
    }

    override fun runOnBackground(runnable: Runnable) {
        sessionManager.postTask(runnable)
    }

    /**
     * Acts only while offline and only for a ChatUser; anything else returns with no change.
     * handleContactError calls it for an "authorise" error on a user.
     */
    override fun setContact(contact: Contact?) {
        if (isOnline) return
        val user = contact as? ChatUser ?: return
        user.isSelected = false
        session.onContactUpdated(RecipientSet(true, contact, false, sessionManager.chatState.limit()))
        settings.warn("$contact removed us, requesting authorization")
        // Protocol versions above 1 send an invite-based add request with the stored invite code.
        // Lower versions schedule a subscribe task, reload the contact list and post a
        // location-state sync.
        if (Sessions.getProtocolVersion() > 1) {
            ContactAddRequest.forInvite(sessionManager, user.name, settings2.getContactInviteCode(user.name)).schedule(null, null)
        } else {
            SubscribeTask2(sessionManager, contact, 0).schedule(null, null)
            settings2.reload()
            sessionManager.postTask(Runnable { sessionManager.syncLocationState() })
        }
    }

    /**
     * Reads the same offline-voices setting that sendToContact uses as its message limit.
     */
    fun getMaxContacts(): Int {
        return AppState.getConfig().offlineUserVoicesEntry().value
    }

    override fun addSentHistory(eventId: String?, status: String, isRetry: Boolean, isGood: Boolean) {
        val prefix = if (isRetry) "(VOICE) Retry " else "(VOICE) Audio "
        val label = if (!ImageUtils.isEmpty(eventId)) "$eventId " else ""
        val msg = "$prefix$label$status"
        // isGood decides between info and warn. An eventId "n" with status "ok" on retry logs
        // "(VOICE) Retry n ok". An empty eventId is omitted.
        if (isGood) settings.info(msg) else settings.warn(msg)
    }

    /**
     * Same layout as the voice logger with a LOCATION prefix. An eventId that ImageUtils.isEmpty
     * reports as empty gives just prefix and status, for example "(LOCATION) Location failed".
     */
    override fun addHistoryEntry(eventId: String?, status: String, isRetry: Boolean, isGood: Boolean) {
        val prefix = if (isRetry) "(LOCATION) Retry " else "(LOCATION) Location "
        val label = if (!ImageUtils.isEmpty(eventId)) "$eventId " else ""
        val msg = "$prefix$label$status"
        if (isGood) settings.info(msg) else settings.warn(msg)
    }

    override fun addFailedHistory(eventId: String?, status: String, isRetry: Boolean, isGood: Boolean) {
        val prefix = if (isRetry) "(ALERT) Retry " else "(ALERT) Alert "
        val label = if (!ImageUtils.isEmpty(eventId)) "$eventId " else ""
        val msg = "$prefix$label$status"
        if (isGood) settings.info(msg) else settings.warn(msg)
    }

    override fun addIncomingHistory(eventId: String?, status: String, isRetry: Boolean, isGood: Boolean) {
        val prefix = if (isRetry) "(IMAGE) Retry " else "(IMAGE) Image "
        // Unlike the other log helpers, an empty eventId is shown as "<new>" rather than dropped.
        val label = if (ImageUtils.isEmpty(eventId)) "<new>" else eventId
        // The space after the label sits in the template here, not in the label. So eventId "7"
        // with status "sent" gives "(IMAGE) Image 7 sent", and an empty one gives "(IMAGE) Image
        // <new> sent".
        val msg = "$prefix$label $status"
        if (isGood) settings.info(msg) else settings.warn(msg)
    }

    /**
     * Routes by type code. 1 goes to the VOICE logger, 2 to ALERT, 8 to IMAGE, 512 to LOCATION and
     * 4096 to addAlert, which logs with the TEXT prefix. Any other code logs nothing. isResolved
     * picks info over warn.
     */
    override fun addEvent(type: Int, eventId: String?, status: String, isRetry: Boolean, isResolved: Boolean) {
        when (type) {
            1 -> addSentHistory(eventId, status, isRetry, isResolved)
            2 -> addFailedHistory(eventId, status, isRetry, isResolved)
            8 -> addIncomingHistory(eventId, status, isRetry, isResolved)
            512 -> addHistoryEntry(eventId, status, isRetry, isResolved)
            4096 -> addAlert(eventId, status, isRetry, isResolved)
        }
    }

    override fun addAlert(eventId: String?, status: String, isRetry: Boolean, isGood: Boolean) {
        val prefix = if (isRetry) "(TEXT) Retry " else "(TEXT) Text message "
        val label = if (!ImageUtils.isEmpty(eventId)) "$eventId " else ""
        val msg = "$prefix$label$status"
        if (isGood) settings.info(msg) else settings.warn(msg)
    }

    /**
     * Returns at once when the selected contact is allowed. With the setting "always" (compareText
     * returns 0) it shows unless the permissions are locked and the main screen is inactive. Any
     * value other than "never" shows only when not locked, and "never" never shows.
     */
    override fun updateContactLocation(contact: Contact, source: ScreenId) {
        if (sessionManager.selectedContact.isAllowed) return
        val value = AppState.getConfig().activateIncomingEntry().value
        val cmp = StringUtils.compareText(value, "always")
        val shouldShow = if (cmp == 0) !AppGlobals.permissions.isLocked || AppGlobals.uiManager.isMainActive
        else if (StringUtils.compareCharSequences(value ?: "", "never") != 0) !AppGlobals.permissions.isLocked
        else false
        if (!shouldShow) return
        sessionManager.selectContact(contact, null, null, source)
        // Opens the unlock screen only after the contact is selected, and only when messaging
        // isn't limited and the show-on-incoming setting is on.
        if (!sessionManager.isMessagingLimited && AppState.getConfig().showOnIncomingDisplayOnEntry().value) {
            AppGlobals.uiManager.openUnlockScreen(AppState.getConfig().disableLockScreenEntry().value, false)
        }
    }

    override fun sendWithStatus(contact: Contact?, item: BaseItem?, type: Int, messageId: String?, historyId: String?, isLocal: Boolean) {
        sessionManager.notifyLocationUpdate(contact, item, type, messageId, historyId, isLocal)
    }

    /**
     * A record automatic-gain setting that is locked and enabled wins outright. Otherwise a locked
     * record amplifier gain forces false, else the setting's own value is used. For example, an
     * unlocked setting of true with a locked gain gives false.
     */
    override val isInitialised: Boolean get() {
        val setting = AppState.getConfig().recordingAutomaticGainEnabledEntry()
        if (setting.isLocked() && setting.value) return true
        return if (AppState.getConfig().recordAmplifierGainEntry().isLocked()) false else setting.value
    }

    /**
     * Same resolution as isInitialised, but with the playback gain settings.
     */
    override val isOnline3: Boolean get() {
        val setting = AppState.getConfig().playbackAutomaticGainEnabledEntry()
        if (setting.isLocked() && setting.value) return true
        return if (AppState.getConfig().playbackAmplifierGainEntry().isLocked()) false else setting.value
    }

    override fun createImageMessage(imageBytes: ByteArray?, contentType: String?, serverAddresses: Array<String>?, serverId: String?): ImageUploadTask? {
        return when {
            // serverAddresses and serverId must both be null or both be given. A mixed pair returns
            // null.
            serverAddresses == null && serverId == null -> ImageUploadTask(sessionManager, imageBytes, contentType)
            serverAddresses != null && serverId != null -> ImageUploadTask(sessionManager, imageBytes, contentType, serverAddresses, serverId)
            else -> null
        }
    }

    /**
     * Only ChatUser contacts get a task; channels and other contacts return null. The cipher is
     * included only while online.
     */
    override fun createTextMessage(contact: Contact?, text: String?, messageId: String?, timestamp: Long, isLocal: Boolean): SendAlertTask? {
        val user = contact as? ChatUser ?: return null
        val enc = if (isOnline) audioSession else null
        val isPending = hasPendingSync()
        val accountId = AccountDisplayName(sessionManager.account, settings2)
        return SendAlertTask(sessionManager, user, text, enc, isPending, messageId, timestamp, isLocal, accountId)
    }

    /**
     * Only Channel2 contacts get a sender, and it is built with neither a cipher nor a pending
     * flag.
     */
    override fun createEmergencyMessage(contact: Contact?, text: String?, level: Int, emergencyId: String?): CallAlertSender? {
        val channel = contact as? Channel2 ?: return null
        val accountId = AccountDisplayName(sessionManager.account, settings2)
        return CallAlertSender(sessionManager, channel, text, level, emergencyId, accountId)
    }

    /**
     * A null argument clears the stored cipher.
     */
    override fun onAttachmentSent(cipher: Cipher?) {
        audioSession = cipher
    }

    /**
     * Unlike createTextMessage, a null user is not rejected and a task is always returned.
     */
    override fun createUserMessage(user: ChatUser?, text: String?, messageId: String?, timestamp: Long, isLocal: Boolean): SendTextTask {
        val enc = if (isOnline) audioSession else null
        val isPending = hasPendingSync()
        val accountId = AccountDisplayName(sessionManager.account, settings2)
        return SendTextTask(sessionManager, user, text, enc, isPending, messageId, timestamp, isLocal, accountId)
    }

    /**
     * The stored cipher is passed with no online check.
     */
    override fun createAttachment(contact: Contact?, serverAddresses: Array<String>?, serverId: String?, source: String?, timeSent: Long, timeTaken: Long, contentType: String?, subchannel: String?, channelUser: String?): ImageSendWorker {
        val enc = audioSession
        val isPending = hasPendingSync()
        val accountId = AccountDisplayName(sessionManager.account, settings2)
        return ImageSendWorker(sessionManager, contact, serverAddresses, serverId, source, timeSent, timeTaken, contentType, enc, isPending, subchannel, channelUser, accountId)
    }

    /**
     * Built with neither a cipher nor a pending flag.
     */
    override fun createChannelMessage(channel: Channel2?, text: String?, messageId: String?, timestamp: Long): TextMessageRequest {
        val accountId = AccountDisplayName(sessionManager.account, settings2)
        return TextMessageRequest(sessionManager, channel, text, messageId, timestamp, accountId)
    }

    /**
     * Returns a gain value. When per-user volume is disabled, the global playback gain is returned
     * unclamped. Otherwise the per-user gain, which defaults to the global gain, is clamped to
     * -40..40; a stored 55 becomes 40 and -60 becomes -40.
     */
    override fun getUserIdFor(username: String): Int {
        if (AppState.getConfig().disablePerUserVolumeEntry().value) {
            return AppState.getConfig().playbackAmplifierGainEntry().value
        }
        return Math.min(40, Math.max(-40, AppState.getChannelInfo().getGain(username, AppState.getConfig().playbackAmplifierGainEntry().value)))
    }

    /**
     * Returns the current wall-clock time on each read.
     */
    override val lastSyncTime: Long get() {
        return System.currentTimeMillis()
    }

    /**
     * False only when per-user volume is enabled, playback automatic gain is off and the playback
     * gain is unlocked.
     */
    override val isNetworkAvailable: Boolean get() {
        if (AppState.getConfig().disablePerUserVolumeEntry().value) return true
        if (AppState.getConfig().playbackAutomaticGainEnabledEntry().value) return true
        return AppState.getConfig().playbackAmplifierGainEntry().isLocked()
    }

    /**
     * The record amplifier gain, clamped to -40..40 like the per-user playback gain.
     */
    override val retryCount: Int
        get() = Math.min(40, Math.max(-40, AppState.getConfig().recordAmplifierGainEntry().value))

    /**
     * Answers through events.onResult with two flags, and each path here and in the operation
     * calls it exactly once. Without force, an already initialized session manager answers (true,
     * false) at once. An offline-voices limit below 1 answers (false, false).
     */
    override fun sendToContact(contact: Contact, force: Boolean, events: ResultCallback) {
        if (!force && sessionManager.isInitialized) {
            events.onResult(true, false)
            return
        }
        val limit = AppState.getConfig().offlineUserVoicesEntry().value
        if (limit < 1) {
            events.onResult(false, false)
            return
        }
        // The remaining check runs as a TimerManager operation labelled "offline voice ui".
        TimerManager.getInstance().runOperation(object : SyncController.Operation {
            override fun execute() {
                val history = conversation
                // Checked again because initialization may have finished before the operation
                // runs.
                if (sessionManager.isInitialized) {
                    events.onResult(true, false)
                    return
                }
                if (contact.kind == ChatEntry.KIND_USER && history != null) {
                    val queue = history
                    // Only a user contact with an empty conversation reaches the type check.
                    // There, hasMessagesOfType(1, contact, limit) picks (true, false) or (false,
                    // true). Every other case falls through to (false, false).
                    if (!queue.hasMessages()) {
                        if (queue.hasMessagesOfType(1, contact, limit)) {
                            events.onResult(true, false)
                        } else {
                            events.onResult(false, true)
                        }
                        return
                    }
                }
                events.onResult(false, false)
            }
        }, "offline voice ui")
    }

    /**
     * Duplicates are kept and will be asked twice.
     */
    override fun registerListener(restriction: RestrictionController) {
        synchronized(statusRestrictions) {
            statusRestrictions.add(restriction)
        }
    }

    /**
     * Works like notifyUser but passes the JSON payload to runCommand.
     */
    override fun handleCommand(command: String, json: JSONObject?): Boolean {
        synchronized(statusRestrictions) {
            for (item in statusRestrictions) {
                if (item.runCommand(command, json)) return true
            }
            return false
        }
    }

    /**
     * Duplicates are kept, and each copy is evaluated in queueMessage and getMessageStatus.
     */
    override fun registerHandler(restriction: MessageFilter) {
        synchronized(messageRestrictions) {
            messageRestrictions.add(restriction)
        }
    }

    /**
     * Stops at the first controller whose status is active. When apply is true, that same status
     * object is written back through setStatus before returning true. Returns false when no status
     * is active.
     */
    override fun canRetry(apply: Boolean): Boolean {
        synchronized(statusRestrictions) {
            for (restriction in statusRestrictions) {
                val status = restriction.status
                if (status.isActive) {
                    if (apply) restriction.setStatus(status)
                    return true
                }
            }
            return false
        }
    }

    override fun createSendLocation(contact: Contact?, historyId: String?, latitude: Double, longitude: Double, address: String?, accuracy: Double, timestamp: Long, emergencyId: String?, retry: Boolean): SendLocationTask {
        // Only a ChatUser contact gets the cipher while online; channels always get null. The
        // online flag is also passed on its own.
        val enc = if (isOnline && contact is ChatUser) audioSession else null
        val online = isOnline
        val accountId = AccountDisplayName(sessionManager.account, settings2)
        return SendLocationTask(sessionManager, enc, historyId, contact, latitude, longitude, address, accuracy, timestamp, retry, online, emergencyId, accountId)
    }

    companion object {
        // Re-subscribes to a channel if it is still disconnected for the same account
        private fun refreshContactStatus(self: ChatDelegate, accountId: String, contact: Contact) {
            // Runs later from the command queue, so it checks again that the state is active. It
            // also checks that the account id captured when the task was posted still matches the
            // current user, ignoring case.
            if (!self.isActive) return
            if (StringUtils.compareIgnoreCase(accountId, self.sessionManager.currentUser.getId()) != 0) return
            // handleContactError posts this only for Channel2 contacts, so the cast matches the
            // posting path.
            val channel = self.settings2.findChannel((contact as Channel2).name)
            // Re-subscribes only when the channel is still in the contact list, its status is not
            // 2 and the protocol version is below 2.
            if (channel != null && channel.status != 2 && Sessions.getProtocolVersion() < 2) {
                SubscribeTask2(self.sessionManager, channel, 0).schedule(null, null)
            }
        }

        /**
         * Runs on the task posted by reportError. It drops the error unless state is ready and the
         * display name still equals the one captured at report time. For a channel, it looks the
         * name up in the contact list, ignores unknown names and switches on the error string;
         * strings without a branch do nothing. Many branches update the UI only when the error is
         * not from a resend and either nothing is selected or the failing channel is the selected
         * one.
         */
        private fun handleContactError(
            self: ChatDelegate,
            sessionName: String?,
            contact: Contact,
            error: String?,
            isResend: Boolean,
            type: String?,
            data: JSONObject?
        ) {
            if (!self.isReady) return
            if (sessionName != self.displayName) return
            when (contact) {
                is Channel2 -> {
                    val closer = self.settings2.findChannel(contact.name) ?: return
                    when (error) {
                        "invalid username", "unsupported codec" -> {
                            // Below protocol 2 the re-subscribe is delayed by the channel's
                            // remaining cooldown. Otherwise the priority is set to 0 and a
                            // RecipientSet update is posted.
                            if (Sessions.getProtocolVersion() < 2) {
                                AppGlobals.logSink.info("Dead $closer - re-subscribe")
                                // Captured now so refreshContactStatus can ignore the task if the
                                // account changes before it runs.
                                val id = self.sessionManager.currentUser.getId()
                                self.commandQueue.postWithPriority(Runnable {
                                    refreshContactStatus(self, id, contact)
                                }, closer.remainingCooldownMs())
                            } else {
                                closer.setPriority(0)
                                self.session.onContactUpdated(RecipientSet(true, closer, false, self.sessionManager.chatState.limit()))
                            }
                        }
                        "channel busy" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                self.session.onContactUpdated(MessageEntry(6, closer, null, null, 0L))
                            }
                        }
                        "channel full" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                self.session.onContactUpdated(MessageEntry(7, closer, null, null, 0L))
                            }
                        }
                        "blocked" -> {
                            // "blocked" and "kicked" act the same way. Only non-adhoc channels
                            // under protocol below 2 are disconnected and followed by a contact
                            // list reload.
                            if (closer !is AdhocChat && Sessions.getProtocolVersion() < 2) {
                                closer.setConnected(false)
                                self.settings2.reload()
                            }
                        }
                        "kicked" -> {
                            if (closer !is AdhocChat && Sessions.getProtocolVersion() < 2) {
                                closer.setConnected(false)
                                self.settings2.reload()
                            }
                        }
                        "channel_readonly" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                if (type == "image") {
                                    // The entry code depends on the online state and on whether
                                    // the payload type is "image".
                                    self.session.onContactUpdated(MessageEntry(if (self.isOnline) 43 else 42, closer, null, null, 0L))
                                } else {
                                    self.session.onContactUpdated(MessageEntry(if (self.isOnline) 41 else 9, closer, null, null, 0L))
                                }
                            }
                        }
                        "woodpecker prohibited" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                self.session.onContactUpdated(MessageEntry(8, closer, null, null, 0L))
                            }
                        }
                        "empty message" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                self.session.onContactUpdated(MessageEntry(15, closer, null, null, 0L))
                            }
                        }
                        "penalty" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                // The payload timestamp is multiplied by 1000 and the server time
                                // is subtracted. A timestamp of 1000 against a server time of
                                // 940000 leaves 60000. A missing payload or timestamp gives 0.
                                val until = if (data != null) data.optLong("timestamp", 0L) * 1000 else 0L
                                self.session.onContactUpdated(MessageEntry(10, closer, null, null, if (until > 0L) until - ServerClock.getServerTime() else 0L))
                            }
                        }
                        "no recipient" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                // Picks entry code 40 only when the channel settings exist, the
                                // type code is 2 and more than one user is online; otherwise 11.
                                val settings = closer.store as ChannelSettings?
                                val multiUser = settings != null && settings.type?.code == 2 && closer.onlineCount > 1
                                self.session.onContactUpdated(MessageEntry(if (multiUser) 40 else 11, closer, null, null, 0L))
                            }
                        }
                        "no host" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                self.session.onContactUpdated(MessageEntry(12, closer, null, null, 0L))
                            }
                        }
                        "empty" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                self.session.onContactUpdated(MessageEntry(13, closer, null, null, 0L))
                            }
                        }
                        "muted" -> {
                            val selected = self.sessionManager.selectedContact.contact
                            if (!isResend && (selected == null || closer.sameAs(selected))) {
                                // optLong returns 0 for a missing key, so the remaining time is 0
                                // then. For example, release 500 against a server time of 200000
                                // gives 300000.
                                val release = if (data != null) data.optLong("release") * 1000 else 0L
                                val remaining = if (release > 0L) release - ServerClock.getServerTime() else 0L
                                if (type == "image") {
                                    self.session.onContactUpdated(MessageEntry(39, closer, null, null, remaining))
                                } else {
                                    self.session.onContactUpdated(MessageEntry(38, closer, null, null, remaining))
                                }
                            }
                        }
                        "invalid password" -> {
                            // The connect-failed flag and the RecipientSet update apply whatever
                            // the resend flag or selection. A protected channel also gets a
                            // ThrottledRequest.
                            closer.setConnectFailed(true)
                            if (closer !is AdhocChat && Sessions.getProtocolVersion() < 2) {
                                closer.setConnected(false)
                                self.settings2.reload()
                            }
                            self.session.onContactUpdated(RecipientSet(true, closer, false, self.sessionManager.chatState.limit()))
                            if (closer.isProtected) {
                                self.session.onContactUpdated(ThrottledRequest(closer))
                            }
                        }
                        "no phone" -> {
                            // For type "message", a current phoneMode of 1 leaves the target at 0,
                            // and any other value gives 1. Other types give 2 for protected
                            // channels and 0 otherwise. Only a nonzero target is stored and sent
                            // as a SessionRequest.
                            var phoneMode = 1
                            if (type == "message") {
                                if (closer.phoneMode == 1) {
                                    phoneMode = 0
                                }
                            } else if (closer.isProtected) {
                                phoneMode = 2
                            } else {
                                phoneMode = 0
                            }
                            if (phoneMode != 0) {
                                closer.phoneMode = phoneMode
                                self.session.onContactUpdated(SessionRequest(closer))
                            }
                        }
                    }
                }
                is ChatUser -> {
                    // Only an "authorise" error on a known user while offline goes on to
                    // setContact.
                    val user = self.settings2.findUser(contact.name)
                    if (user != null && error == "authorise" && !self.isOnline) {
                        self.setContact(user)
                    }
                }
            }
        }
    }
}
