/*
 * Runs the emergency button flow from a delayed hardware press through a countdown, activation and
 * ending, and tracks emergencies that other users of the emergency channel report. A press arms a
 * short timer; when it fires, a countdown starts at 5 and ticks down to activation or automatic
 * cancel. Activation starts an EmergencySender whose success sends the alert, the location and an
 * emergency voice message. Ending starts a second sender whose completion finishes the screens.
 * Timer, location, sync and permission callbacks all land on this one object, task ids tell the
 * timers apart, and stateLock guards the shared state.
 */
package emergency

import android.os.SystemClock
import app.controls.ButtonType
import app.controls.ChannelController
import app.chat.SessionManager
import app.chat.EmergencyListRequest
import app.core.ServerClock
import app.core.Signal
import com.seldezo.ui.MainActivity
import com.seldezo.ui.SeldezoActivity
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.ui.AppGlobals
import app.ui.PermissionCallback
import app.ui.ScreenId
import app.ui.StatusObserver
import app.ui.SyncController
import events.Event
import app.history2.BaseItem
import app.util2.SortedListUtils
import app.location2.LocationStatus
import app.buttons.ButtonOrigin
import app.channel.Channel2
import app.request.ButtonEvent
import app.request.ContactChannelEvent
import app.request.DelayEvent
import app.request.EmergencyEvent
import app.request.ToggleEvent
import org.json.JSONObject
import app.connection.MessageEncoder
import app.core2.AppState
import app.core2.EmergencyAlertSender
import app.core2.ImageUtils
import app.core2.LocationReporter
import app.core2.LocationView
import app.core2.TimerManager
import analytics.AnalyticsEvent
import app.chat.AppServices

/**
 * Implements several listener interfaces so that TimerManager callbacks, location results and
 * permission results all arrive here; onComplete and onProgress compare the incoming task id with
 * the stored ids to decide which timer fired.
 */
class EmergencyManager(
    private val client: SessionManager
) : ChannelController, SyncController.ProgressListener, StatusObserver, LocationView, PermissionCallback {

    /**
     * True from activateEmergencyMode until endEmergencyMode; isLocked, canSendTo and
     * supportsButton read it.
     */
    private var emergencyActive: Boolean = false
    /**
     * Set by startCountdown and cleared only by stopCountdown, so a second press cannot start a
     * second countdown.
     */
    private var countdownActive: Boolean = false
    /**
     * Records whether onFailure took the audio route and focus, so stopCountdown releases them
     * exactly once.
     */
    private var audioFocusHeld: Boolean = false
    /**
     * Read from config when a countdown starts; when true, reaching zero cancels the countdown
     * instead of activating.
     */
    private var automaticCancelEnabled: Boolean = false
    /**
     * Button that started the countdown; used for analytics, the alert and the hardware branch of
     * finishEmergencyUi, which clears it.
     */
    private var pendingType: ButtonType? = null
    /**
     * Hardware press waiting for sign-in; event 1 consumes it, while event 2 and
     * clearEmergencies(true) drop it.
     */
    private var queuedType: ButtonType? = null
    /**
     * Id and channel of the user's own emergency, set on activation and cleared at the end of
     * endEmergencyMode.
     */
    private var emergencyId: String? = null
    private var emergencyContact: Channel2? = null
    /**
     * Whether the channel was connected before the countdown; when false, finishEmergencyUi
     * disconnects it again.
     */
    private var wasConnectedAtStart: Boolean = false
    private var locationRequest: LocationReporter? = null
    /**
     * Set when activation opens the emergency channel while another contact is selected;
     * consumePendingSwitch reads it and clears it.
     */
    private var pendingSwitch: Boolean = false
    /**
     * Start or end sender still in flight; starting a new sender stops the previous one first.
     */
    private var activeSender: EmergencySender? = null
    /**
     * -1 means no timer is armed; the countdown and transmission ids below follow the same rule.
     */
    private var hardwarePressTaskId: Long = -1L
    /**
     * Set and woken before each countdown UI callback and cleared by stopCountdown; the UI
     * receives it with every call.
     */
    private val timer = Signal()
    private var countdownSeconds: Long = 5L
    private var countdownTaskId: Long = -1L
    private var transmissionTaskId: Long = -1L
    /**
     * Kept sorted through SortedListUtils. Ended emergencies are remembered so that a late start
     * report for one of them is ignored; clearEmergencies empties both lists.
     */
    private var receivedEmergencies = java.util.ArrayList<EmergencyRecipient>()
    private var endedEmergencies = java.util.ArrayList<EmergencyRecipient>()
    private val sender = EmergencyAlertSender(client)
    /**
     * stateLock guards all mutable fields here; alertLock only keeps sendEmergencyAlert calls from
     * running at the same time.
     */
    private val stateLock = Any()
    private val alertLock = Any()

    override fun isEnabled(): Boolean = client.isEmergencyEnabled()

    /**
     * False when there is no emergency channel, when it is not a Channel2, or when talking on it
     * is disabled.
     */
    override fun isReady(): Boolean {
        val current = currentChannel as? Channel2 ?: return false
        return !current.isTalkDisabled()
    }

    override val isLocked: Boolean
        get() = synchronized(stateLock) { emergencyActive }

    /**
     * True while the emergency channel is emergency-muted.
     */
    override val isMuted: Boolean
        get() = !isChannelSelected(currentChannel)

    override fun onStatusChanged(oldContact: Contact?, newContact: Contact?) {}

    /**
     * Entry point for start reports; the lock is held while addIncomingEmergency updates the lists
     * and history.
     */
    override fun onChannelEvent(contact: Contact, user: ChannelUser, emergencyId: String, timestamp: Long) {
        synchronized(stateLock) {
            addIncomingEmergency(contact, user, emergencyId, timestamp)
        }
    }

    /**
     * Each branch takes stateLock itself; branch 158 only schedules a request and handles the
     * reply later in onEmergencyList.
     */
    override fun onEventReceived(event: Event) {
        when (event.type) {
            1 -> {
                // Start the countdown that was waiting for sign-in
                synchronized(stateLock) {
                    // The return leaves the whole method, so nothing is posted when no press was
                    // queued.
                    val button = queuedType ?: return
                    queuedType = null
                    startCountdown(button)
                    // Posts the same ButtonEvent that onHardwarePressTimeout posts when it has no
                    // callback.
                    client.postEvent(ButtonEvent(button))
                }
            }
            2 -> {
                synchronized(stateLock) { queuedType = null }
            }
            7 -> {
                synchronized(stateLock) {
                    // Ends the user's own emergency and forgets all reported ones when signed out,
                    // when the channel is disconnected, or when the configured channel is no
                    // longer the one the emergency started on; false keeps any countdown and
                    // queued press.
                    if (!client.isSignedIn() || !isContactConnected()) {
                        clearEmergencies(false)
                    } else if (emergencyContact != null && emergencyContact != currentChannel) {
                        clearEmergencies(false)
                    }
                }
            }
            25 -> {
                // With no outgoing message, the transmission limit is no longer needed, so an
                // armed timer is dropped.
                val message = client.getGroupManager().currentOutgoing()
                if (message == null) {
                    synchronized(stateLock) {
                        if (transmissionTaskId != -1L) {
                            cancelTransmissionTimer()
                        }
                    }
                    return
                }
                // Only a transmitting message started by the emergency button arms the 10 s limit;
                // onProgress stops the emergency call when it fires.
                if (message.source != ButtonOrigin.Emergency || !message.isSendingAllowed()) return
                synchronized(stateLock) {
                    // A repeated event while the timer is armed does not restart the 10 s window.
                    if (transmissionTaskId != -1L) return
                    transmissionTaskId = TimerManager.getInstance().scheduleDelayed(10000L, 0L, this, "emergency transmission")
                }
            }
            158 -> {
                // Request channel emergencies
                if (client.isSignedIn() && isContactConnected()) {
                    val current = currentChannel
                    if (current != null) {
                        // Captures the draft value now; onEmergencyList discards the reply if the
                        // value has changed by the time it arrives.
                        val sessionId = client.getDraft()
                        val getEmergencies = EmergencyListRequest(client, current)
                        getEmergencies.schedule(null) {
                            onEmergencyList(getEmergencies, sessionId)
                        }
                    }
                }
            }
            // Full reset: also drops a queued press and any running countdown.
            22, 23 -> {
                synchronized(stateLock) { clearEmergencies(true) }
            }
        }
    }

    /**
     * Replays the server's list of active entries and then prunes the local ones. send_location
     * entries go to client.onMessage with the channel name filled in, and emergency_start entries
     * go through onEmergencyStartCommand. Every entry that parses adds its id to activeIds,
     * whatever its command.
     */
    fun onEmergencyList(getEmergencies: EmergencyListRequest, sessionId: String?) {
        if (!getEmergencies.isLoaded() || sessionId != client.getDraft()) return
        val array = getEmergencies.getEmergencies()
        val activeIds = java.util.ArrayList<String>()
        if (array != null) {
            val length = array.length()
            for (index in 0 until length) {
                try {
                    val json = array.getJSONObject(index)
                    val command = json.getString("command")
                    // An entry that throws anywhere in this block is logged and skipped, so it
                    // adds no id to activeIds.
                    val author = ChannelUser.FACTORY.createAuthor(json.optString("author"), json.optString("author_full_name"), 0, 0, null, null)
                    val current = currentChannel
                    if (command.equals("send_location", ignoreCase = true)) {
                        if (current != null && !json.has("channel")) json.put("channel", current.getName())
                        client.onMessage(false, null, null, json)
                    } else if (command.equals("emergency_start", ignoreCase = true)) {
                        onEmergencyStartCommand(json, current, author)
                    }
                    // optString yields an empty string when the key is missing, so such an entry
                    // matches no stored emergency id.
                    activeIds.add(json.optString("emergency_id"))
                } catch (e: Throwable) {
                    AppGlobals.logSink.error("(EMERGENCY) Error parsing active emergency", e)
                }
            }
        }
        synchronized(stateLock) {
            // Drop emergencies that the server no longer reports as active
            for (index in receivedEmergencies.size - 1 downTo 0) {
                val recipient = receivedEmergencies[index]
                if (!activeIds.contains(recipient.emergencyId)) {
                    // Null state: the history entry for the end is written without a disconnect
                    // reason.
                    removeEmergency(recipient.contact, recipient.channelUser, recipient.emergencyId, null)
                }
            }
        }
    }

    /**
     * Looked up on every read by the configured channel name; null when the feature is disabled or
     * no channel has that name.
     */
    override val currentChannel: Contact?
        get() {
        if (!client.isEmergencyEnabled()) return null
        val config = AppState.getConfig()
        return client.contactList.findChannel(config.emergencyButtonChannelNameEntry().value)
    }

    /**
     * The emergency channel, under the name the Java screens read it by.
     */
    fun getContact(): Contact? = currentChannel

    /**
     * Only the emergency channel qualifies, and only during a countdown or an active emergency.
     */
    override fun canSendTo(contact: Contact?): Boolean {
        if (contact == null || !contact.sameAs(currentChannel)) return false
        synchronized(stateLock) { return emergencyActive || countdownActive }
    }

    /**
     * Any other contact, or null, counts as selected; the emergency channel counts only when it is
     * a Channel2 whose role is not muted.
     */
    override fun isChannelSelected(contact: Contact?): Boolean {
        if (contact == null || !contact.sameAs(currentChannel)) return true
        val channel = contact as? Channel2
        return channel != null && !channel.isMutedRole()
    }

    /**
     * Refuses while a countdown or emergency is running. When signed out only HARDWARE passes, and
     * that press then queues a sign-in.
     */
    override fun supportsButton(button: ButtonType?): Boolean {
        if (!isEnabled() || !isReady() || isCountdownActive() || isLocked) return false
        if (client.isSignedIn()) return true
        return button == ButtonType.HARDWARE
    }

    /**
     * Also true while a press waits for sign-in or while any reported emergency is still listed.
     */
    fun hasEmergencyActivity(): Boolean {
        synchronized(stateLock) {
            return emergencyActive || countdownActive || receivedEmergencies.isNotEmpty() || queuedType != null
        }
    }

    /**
     * Channel status 2 or 6 counts as connected; any other status, or no channel, does not.
     */
    private fun isContactConnected(): Boolean {
        val contact = currentChannel
        val status = (contact as Channel2?)?.status
        return status == 2 || status == 6
    }

    fun onExit(exitMethod: ExitReason) {
    }

    /**
     * Does nothing unless the user's own emergency is active; see endEmergencyMode.
     */
    fun endEmergency(exitMethod: ExitReason, contact: Contact?, emergencyId: String?, channelUser: ChannelUser?, focusChannel: Boolean) {
        synchronized(stateLock) {
            endEmergencyMode(exitMethod, contact, emergencyId, channelUser, focusChannel, null)
        }
    }

    /**
     * The fix is stopped only while the emergency is active; the alert itself is sent
     * independently of the location.
     */
    override fun onLocationError(error: LocationStatus) {
        AppGlobals.logSink.warn("(EMERGENCY) Failed to acquire the location ($error)")
        synchronized(stateLock) {
            if (emergencyActive) cancelLocationRequest()
        }
    }

    override fun onLocationFixStarted() {
    }

    override fun onLocationTimeout() {
        AppGlobals.logSink.warn("(EMERGENCY) Failed to acquire the location (timeout)")
        synchronized(stateLock) {
            if (emergencyActive) cancelLocationRequest()
        }
    }

    /**
     * Caller holds stateLock. Starting from 5, each tick posts DelayEvent(4), then 3 and 2 with
     * onCountdownTick; the tick to 1 calls onCountdownEnding, and the tick to 0 activates or
     * auto-cancels.
     */
    private fun tickOutgoingEmergency() {
        // Clamped at zero so that a forced final tick from onProgress stays at 0. The UI work
        // below runs outside stateLock and reads the value when it runs.
        if (countdownSeconds > 0L) {
            countdownSeconds--
        }
        client.postEvent(DelayEvent(countdownSeconds))
        // activate and cancelCountdown take stateLock themselves, so this block may call them from
        // within the operation.
        TimerManager.getInstance().runOperation({
            timer.setAndWake()
            val seconds = countdownSeconds
            if (seconds == 0L) {
                if (automaticCancelEnabled) {
                    cancelCountdown(EmergencyTrigger.AUTOMATIC_CANCEL)
                } else {
                    activate(EmergencyTrigger.AUTOMATIC)
                }
            } else if (seconds == 1L) {
                client.emergencyUi()?.onCountdownEnding(timer)
            } else if (seconds > 1L) {
                client.emergencyUi()?.onCountdownTick(timer)
            }
        }, "outgoing emergency tick")
    }

    override fun onSuccess() {
    }

    /**
     * Called during a countdown, it arms the 5 s / 1 s countdown timer itself and takes the audio
     * route and focus at most once per countdown.
     */
    override fun onFailure() {
        synchronized(stateLock) {
            if (countdownActive) {
                countdownTaskId = TimerManager.getInstance().scheduleDelayed(5000L, 1000L, this, "emergency countdown")
                if (!audioFocusHeld) {
                    audioFocusHeld = true
                    val audioFocus = AppServices.getMediaSink()
                    if (audioFocus != null) {
                        audioFocus.acquireRoute(null)
                        audioFocus.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Stale ids from a stopped countdown, or a tick arriving after the countdown ended, are
     * ignored.
     */
    override fun onComplete(taskId: Long) {
        synchronized(stateLock) {
            if (taskId != countdownTaskId || !countdownActive) return
            tickOutgoingEmergency()
        }
    }

    /**
     * The transmission timer ends the emergency voice message. The countdown timer forces the
     * count to zero, so the final tick activates or cancels at once.
     */
    override fun onProgress(taskId: Long) {
        synchronized(stateLock) {
            if (taskId != countdownTaskId) {
                if (taskId == transmissionTaskId) {
                    AppState.getMessaging()?.end()
                    cancelTransmissionTimer()
                }
                return
            }
            if (!countdownActive) return

            countdownSeconds = 0L
            tickOutgoingEmergency()
        }
    }

    /**
     * Caller holds stateLock. Passes the id to TimerManager.isComplete, the same call used to drop
     * the other timers, and then marks no timer as armed.
     */
    private fun cancelTransmissionTimer() {
        TimerManager.getInstance().isComplete(transmissionTaskId)
        transmissionTaskId = -1L
    }

    /**
     * Matches by sameAs on the contact, so any emergency reported from that channel counts.
     */
    fun hasEmergencyFrom(contact: Contact?): Boolean {
        if (contact == null) return false
        synchronized(stateLock) {
            return receivedEmergencies.any { it.contact.sameAs(contact) }
        }
    }

    fun isCountdownActive(): Boolean = synchronized(stateLock) { countdownActive }

    /**
     * Read-and-clear, so each pending switch is acted on only once.
     */
    fun consumePendingSwitch(): Boolean = synchronized(stateLock) {
        val switch = pendingSwitch
        pendingSwitch = false
        switch
    }

    /**
     * Read without stateLock, unlike the other getters.
     */
    fun isAutomaticCancelEnabled(): Boolean = automaticCancelEnabled

    fun isHardwarePressPending(): Boolean = synchronized(stateLock) { hardwarePressTaskId != -1L }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    fun getEmergencies(): List<EmergencyRecipient> = synchronized(stateLock) { receivedEmergencies.toList() }

    /**
     * Sends a single location tagged with the current emergency id and then stops the fix, so
     * later updates send nothing.
     */
    override fun onLocationUpdate(contact: Contact, latitude: Double, longitude: Double, address: String?, accuracy: Double) {
        synchronized(stateLock) {
            if (emergencyActive) {
                MainActivity.sendLocation(contact, latitude, longitude, address, accuracy, emergencyId)
                cancelLocationRequest()
            }
        }
    }

    /**
     * The cheap checks run outside the lock; the press then takes effect only after the configured
     * hold time.
     */
    override fun handleButton(button: ButtonType, callback: (() -> Unit)?) {
        val current = currentChannel as? Channel2 ?: return
        if (current.isTalkDisabled()) return

        if (AppState.getMessaging()?.isInCall() == true) {
            return
        }

        // The hold time is at least 10 ms; a configured 0 gives 10, while 1500 stays 1500.
        val delayMs = maxOf(AppState.getConfig().getInt("emergencyButtonHardwarePressDuration"), 10)

        synchronized(stateLock) {
            if (!supportsButton(button)) return

            if (hardwarePressTaskId != -1L) return // Ignore additional hardware emergency button presses

            // The press only takes effect after the delay. isActive cancels it if read before
            // then.
            hardwarePressTaskId = TimerManager.getInstance().scheduleDelayed(delayMs.toLong(), 0L, object : SyncController.ProgressListener {
                override fun onComplete(taskId: Long) {}

                override fun onProgress(taskId: Long) {
                    onHardwarePressTimeout(button, callback, taskId)
                }
            }, "hardware emergency press")
        }
    }

    /**
     * The id check drops a press that isActive cancelled. supportsButton is checked again because
     * a countdown or emergency may have started during the delay.
     */
    private fun onHardwarePressTimeout(button: ButtonType, callback: (() -> Unit)?, taskId: Long) {
        synchronized(stateLock) {
            if (taskId != hardwarePressTaskId) return
            hardwarePressTaskId = -1L
            if (!supportsButton(button)) return
            // A hardware press while signed out, with no sign-in under way, is queued; event 1
            // starts its countdown later. If a sign-in is already running, the countdown starts
            // right away.
            if (button == ButtonType.HARDWARE && !client.isSignedIn() && !client.isSigningIn()) {
                // Sign in first; the countdown starts once signed in
                queuedType = button
                client.onAccountSelected(client.currentAccount(), null, null)
            } else {
                startCountdown(button)
                if (callback != null) {
                    // With a callback, the caller handles the press on the UI runner instead of
                    // receiving a ButtonEvent.
                    AppState.getUiRunner().post { callback() }
                } else {
                    client.postEvent(ButtonEvent(button))
                }
            }
        }
    }

    /**
     * Reading isActive also cancels a pending hardware press, so this check has that side effect
     * too.
     */
    fun isCancelled(): Boolean {
        return !isActive
    }

    /**
     * The stop runs on the UI runner, but the field is cleared at once, so a second call posts
     * nothing.
     */
    private fun cancelLocationRequest() {
        val request = locationRequest
        if (request != null) {
            AppState.getUiRunner().post { request.stopLocationFix() }
        }
        locationRequest = null
    }

    /**
     * Runs from the start sender's success callback. The location step is skipped with a warning
     * when neither GPS nor airplane mode is reported, when sending locations is turned off in
     * config, or when checkAlertAllowed refuses. The alert and the voice message are sent in every
     * case except when there is no channel.
     */
    private fun sendEmergencyAlert(emergencyId: String) {
        synchronized(alertLock) {
            val contact = currentChannel ?: return
            val permissions = AppGlobals.permissions
            if (!permissions.isGpsEnabled() && !permissions.isAirplaneMode()) {
                AppGlobals.logSink.warn("(EMERGENCY) Not sending the location (no location permission)")
            } else if (!(AppState.getConfig().getBoolean("enableSendLocation") && SeldezoActivity.checkAlertAllowed(contact, null, null))) {
                AppGlobals.logSink.warn("(EMERGENCY) Not sending the location (not permitted)")
            } else {
                AppGlobals.logSink.info("(EMERGENCY) Requesting the location")
                val request = LocationReporter(contact, this)
                // Checked on the main thread: this callback runs under the sender's lock, which
                // endEmergencyMode takes under stateLock.
                AppState.getUiRunner().post {
                    // The fix starts only if the same emergency is still active; after an end, or
                    // with a newer id, the request is dropped.
                    val started = synchronized(stateLock) {
                        if (emergencyActive && this.emergencyId == emergencyId) locationRequest = request
                        locationRequest === request
                    }
                    if (started) request.startLocationFix(true)
                }
            }
            AppGlobals.logSink.info("(EMERGENCY) Sending the alert")
            sender.sendAlert(contact, emergencyId, pendingType)
            AppGlobals.logSink.info("(EMERGENCY) Starting a voice message")
            AppState.getMessaging()?.emergencyOrigin(contact, emergencyId)
        }
    }

    /**
     * A getter with a side effect: if a hardware press is pending, it cancels that press and
     * returns true, otherwise it returns false. A second read therefore returns false.
     */
    override val isActive: Boolean
        get() {
        synchronized(stateLock) {
            if (hardwarePressTaskId != -1L) {
                TimerManager.getInstance().isComplete(hardwarePressTaskId)
                hardwarePressTaskId = -1L
                return true
            }
            return false
        }
    }

    /**
     * Returns the JSON reply: "disabled" when the sender is not a Channel2, the feature is off or
     * there is no channel user; "invalid" for an empty id. Reason "disconnect" becomes the
     * DISCONNECT state recorded in history.
     */
    fun onEmergencyEndCommand(json: JSONObject, user: Contact?, chatUser: ChannelUser?): String {
        if (user !is Channel2 || !isEnabled() || chatUser == null) return MessageEncoder.encodeError("disabled")

        val emergencyId = json.optString("emergency_id")
        if (ImageUtils.isEmpty(emergencyId)) return MessageEncoder.encodeError("invalid")

        val stateVal = json.optString("reason")
        val state: BaseItem.ConnectionState? = if (stateVal == "disconnect") BaseItem.ConnectionState.DISCONNECT else null

        synchronized(stateLock) {
            removeEmergency(user, chatUser, emergencyId, state)
        }

        return "{\"status\":\"success\"}"
    }

    /**
     * Applies the same checks as the end command, and stamps the start with the current server
     * time.
     */
    fun onEmergencyStartCommand(json: JSONObject, user: Contact?, chatUser: ChannelUser?): String {
        if (user !is Channel2 || !isEnabled() || chatUser == null) return MessageEncoder.encodeError("disabled")

        val emergencyId = json.optString("emergency_id")
        if (ImageUtils.isEmpty(emergencyId)) return MessageEncoder.encodeError("invalid")

        onChannelEvent(user, chatUser, emergencyId, ServerClock.getServerTime())

        return "{\"status\":\"success\"}"
    }

    /**
     * Caller holds stateLock. wasConnectedAtStart is recorded before connecting, so the channel is
     * disconnected again at finish only if this countdown connected it.
     */
    private fun startCountdown(type: ButtonType) {
        if (countdownActive) return
        val current = currentChannel ?: return
        AppGlobals.logSink.info("(EMERGENCY) Starting emergency countdown")
        countdownActive = true
        automaticCancelEnabled = AppState.getConfig().getBoolean("emergencyButtonRequireConfirmation")
        pendingType = type
        wasConnectedAtStart = isContactConnected()

        if (!isContactConnected()) {
            client.connectChannel(current.getName(), true)
        }

        // If the UI shows the countdown, no timer is armed here (onFailure can arm it). Otherwise
        // the timer is armed, provided the countdown was not cancelled before this operation ran.
        TimerManager.getInstance().runOperation({
            timer.setAndWake()
            val emergencyUi = client.emergencyUi()
            if (emergencyUi == null || !emergencyUi.showCountdown(timer, this)) {
                synchronized(stateLock) {
                    if (countdownActive) {
                        countdownTaskId = TimerManager.getInstance().scheduleDelayed(5000L, 1000L, this, "emergency countdown")
                    }
                }
            }
        }, "emergency start")
    }

    /**
     * Caller holds stateLock, and a repeated call does nothing. It flags the emergency, creates an
     * id, logs analytics, ends the countdown, writes history, opens the channel, connects if
     * needed, and starts the sender whose success sends the alert.
     */
    private fun activateEmergencyMode(trigger: EmergencyTrigger) {
        if (emergencyActive) return
        val current = currentChannel ?: return

        AppGlobals.logSink.info("(EMERGENCY) Activating emergency mode")
        emergencyActive = true
        client.postEvent(ToggleEvent(true))

        SystemClock.elapsedRealtime()
        val uuid = BaseItem.newId()
        emergencyId = uuid
        emergencyContact = current as Channel2

        val btnType = pendingType
        val analyticsService = AppServices.getLogger()
        val event = AnalyticsEvent("emergency_mode_initiated")
        event.putValue("outcome", trigger.label())
        event.putValue("button", btnType?.label())
        analyticsService.logEvent(event)

        // Ending the countdown here stops further ticks and lets the later !countdownActive checks
        // pass.
        stopCountdown()

        val historyId = BaseItem.newId()
        val serverTime = ServerClock.getServerTime()
        client.history?.addContactNotice(current, uuid, historyId, serverTime)
        // History and recents receive the same emergency id, history id and server time.
        client.recents.deleteOlder(current, serverTime, uuid, historyId)

        val selectedContact = client.selection.contact
        pendingSwitch = !current.sameAs(selectedContact)

        MainActivity.openChannel(current.getId(), null, null, ScreenId.Emergency)

        if (!isContactConnected()) {
            AppGlobals.logSink.warn("(EMERGENCY) Not connected to $current - connecting before sending a command")
            client.connectChannel(current.getName(), true)
        }

        // Stops a still-running sender, such as the end sender of a previous emergency, before the
        // new start goes out.
        activeSender?.stop()

        val starting = EmergencySender(client, true, current, uuid)
        starting.start { success ->
            if (success) {
                sendEmergencyAlert(uuid)
            }
            activeSender = null
        }
        activeSender = starting
    }

    /**
     * Public entry that takes stateLock, used by the final countdown tick and by outside callers.
     */
    fun activate(trigger: EmergencyTrigger) {
        synchronized(stateLock) {
            activateEmergencyMode(trigger)
        }
    }

    /**
     * Logs the same analytics event name as activation, with the trigger as the outcome.
     * cancelled=true skips the channel-opening branch of finishEmergencyUi; SEND and AUTOMATIC
     * count as confirmed, which also skips the hardware branch.
     */
    fun cancelCountdown(trigger: EmergencyTrigger) {
        synchronized(stateLock) {
            if (countdownActive) {
                val btnType = pendingType
                val analyticsService = AppServices.getLogger()
                val event = AnalyticsEvent("emergency_mode_initiated")
                event.putValue("outcome", trigger.label())
                event.putValue("button", btnType?.label())
                analyticsService.logEvent(event)
                stopCountdown()

                val isSendOrAutomatic = (trigger == EmergencyTrigger.SEND) || (trigger == EmergencyTrigger.AUTOMATIC)
                finishEmergencyUi(true, null, null, null, false, isSendOrAutomatic)
            }
        }
    }

    /**
     * Caller holds stateLock. An unconfirmed hardware press returns to the main screen and posts
     * Event(165). Otherwise, when not cancelled and signed in, it opens the given contact, or the
     * main screen if no reported emergencies remain. It then disconnects a channel that was
     * connected only for this emergency and resets.
     */
    private fun finishEmergencyUi(
        cancelled: Boolean,
        contact: Contact?,
        emId: String?,
        chatUser: ChannelUser?,
        focusChannel: Boolean,
        confirmed: Boolean
    ) {
        if (!confirmed && pendingType == ButtonType.HARDWARE) {
            AppGlobals.uiManager.openMainScreen(true, false)
            client.postEvent(Event(165))
        } else if (!cancelled && client.isSignedIn()) {
            if (contact != null) {
                MainActivity.openChannel(contact.getId(), null, chatUser?.getName(), ScreenId.Emergency)
                if (focusChannel) {
                    MainActivity.focusChannel(contact.getId())
                }
            } else if (receivedEmergencies.isEmpty()) {
                AppGlobals.uiManager.openMainScreen(false, false)
            }
        }

        // Disconnect again if the channel was connected only for the emergency
        if (!wasConnectedAtStart) {
            client.disconnectChannel(currentChannel as? Channel2, true)
        }

        wasConnectedAtStart = false
        pendingType = null
    }

    /**
     * Caller holds stateLock, and nothing happens unless the user's own emergency is active. It
     * stops an emergency-origin voice message and the location fix, records the end in history and
     * recents, and starts the end sender; the screens finish in that sender's callback.
     */
    private fun endEmergencyMode(
        exitMethod: ExitReason,
        contact: Contact?,
        emId: String?,
        chatUser: ChannelUser?,
        focusChannel: Boolean,
        state: BaseItem.ConnectionState?
    ) {
        if (!emergencyActive) return
        AppGlobals.logSink.info("(EMERGENCY) Ending emergency mode")
        emergencyActive = false
        client.postEvent(ToggleEvent(false))
        pendingSwitch = false

        val activeMessage = client.getGroupManager().currentOutgoing()
        if (activeMessage != null && activeMessage.source == ButtonOrigin.Emergency) {
            AppState.getMessaging()?.end()
        }
        cancelLocationRequest()

        // The channel saved at activation wins, since the configured channel may have changed
        // since then.
        val targetContact: Contact? = emergencyContact ?: currentChannel
        val eid = emergencyId

        if (targetContact != null && eid != null) {
            val historyId = BaseItem.newId()
            val serverTime = ServerClock.getServerTime()

            client.history?.addContactAlert(targetContact, eid, historyId, serverTime, state)
            client.recents.saveMediaRef(targetContact, serverTime, eid, historyId, state)

            activeSender?.stop()
            val ending = EmergencySender(client, false, targetContact, eid)
            ending.start { _ ->
                AppState.getUiRunner().post {
                    // Checked again on the UI runner: if a new countdown or emergency began
                    // meanwhile, the screens are left to it.
                    synchronized(stateLock) {
                        if (!countdownActive && !emergencyActive) {
                            finishEmergencyUi(false, contact, emId, chatUser, focusChannel, true)
                        }
                    }
                }
                activeSender = null
            }
            activeSender = ending
        }

        // Cleared only after the end sender has captured eid and targetContact.
        emergencyId = null
        emergencyContact = null
        // Also drops a pending 10 s transmission limit for the ended voice message.
        cancelTransmissionTimer()
    }

    /**
     * Resets the count to 5 so the next countdown starts fresh, and releases the audio that
     * onFailure took.
     */
    private fun stopCountdown() {
        if (!countdownActive) return
        AppGlobals.logSink.info("(EMERGENCY) Stopping emergency countdown")
        countdownActive = false
        timer.clear()
        if (countdownTaskId != -1L) {
            TimerManager.getInstance().isComplete(countdownTaskId)
        }
        countdownTaskId = -1L
        countdownSeconds = 5L
        if (audioFocusHeld) {
            audioFocusHeld = false
            AppServices.getMediaSink()?.let { audioFocus ->
                audioFocus.abandonFocus()
                audioFocus.releaseRoute(null)
            }
        }
    }

    /**
     * Caller holds stateLock. Reports from other channels are ignored, as are emergencies already
     * ended, until clearEmergencies runs.
     */
    private fun addIncomingEmergency(contact: Contact, chatUser: ChannelUser, id: String, timestamp: Long) {
        if (!contact.sameAs(currentChannel)) return
        val index = BaseItem.newId()
        val recipient = EmergencyRecipient(contact, chatUser, id, index, timestamp)

        if (SortedListUtils.findSorted(endedEmergencies, recipient) != null) {
            AppGlobals.logSink.info("(EMERGENCY) Ignoring previously ended emergency $recipient")
            return
        }

        val existing = SortedListUtils.findSorted(receivedEmergencies, recipient)
        if (existing != null) {
            // Without a matching history message the duplicate report is dropped unchanged.
            val msg = client.history?.findMessageById(existing.note) ?: return

            // A report earlier than the stored entry moves it: an entry at 1000 reported again at
            // 900 is re-added at 899 under a new note id.
            if (msg.timestamp > timestamp) {
                // Move the history entry before the newly reported start time
                val earlier = timestamp - 1L
                existing.timestamp = earlier
                existing.note = index
                client.history?.removeMessage(msg)
                client.history?.addContactEntry(contact, chatUser, id, index, earlier)
            }
            return
        }

        AppGlobals.logSink.info("(EMERGENCY) Adding emergency from $recipient")
        SortedListUtils.insertSorted(receivedEmergencies, recipient)

        // History and recents are written only when history holds no message for this id, so a
        // replayed list adds no duplicates.
        if (client.history?.findEmergencyMessage(-1, id) == null) {
            client.history?.addContactEntry(contact, chatUser, id, index, timestamp)
            client.recents.saveThread(contact, timestamp, chatUser, id, index)
        }

        // The reported channel opens only when the user has no countdown or emergency of their
        // own.
        if (!countdownActive && !emergencyActive) {
            MainActivity.openChannel(contact.getId(), null, null, ScreenId.Emergency)
        }

        TimerManager.getInstance().runOperation({ client.emergencyUi()?.showIncomingEmergency(null) }, "incoming emergency")

        client.postEvent(EmergencyEvent(contact, chatUser, id))
    }

    /**
     * Caller holds stateLock. The probe carries only contact, user and id. A found entry moves to
     * endedEmergencies, gets an end entry in history and recents with the given state, and is
     * announced by a ContactChannelEvent.
     */
    private fun removeEmergency(contact: Contact, chatUser: ChannelUser, id: String, state: BaseItem.ConnectionState?) {
        val recipient = EmergencyRecipient(contact, chatUser, id, null, null)
        val existing = SortedListUtils.findSorted(receivedEmergencies, recipient) ?: return

        AppGlobals.logSink.info("(EMERGENCY) Removing emergency from $existing")
        receivedEmergencies.remove(existing)

        if (SortedListUtils.findSorted(endedEmergencies, existing) == null) {
            SortedListUtils.insertSorted(endedEmergencies, existing)
        }

        val index = BaseItem.newId()
        val timestamp = ServerClock.getServerTime()
        client.history?.addContactMessage(contact, chatUser, id, index, timestamp, state)
        client.recents.saveAttachment(contact, timestamp, chatUser, id, index, state)

        client.postEvent(ContactChannelEvent(contact, chatUser, id))
    }

    /**
     * Caller holds stateLock. It ends the user's own emergency with DISCONNECT and forgets both
     * lists, so emergencies ended earlier can be added again; shouldReset also drops a queued
     * press and the countdown.
     */
    private fun clearEmergencies(shouldReset: Boolean) {
        if (shouldReset) {
            queuedType = null
            stopCountdown()
        }
        endEmergencyMode(ExitReason.OTHER, null, null, null, false, BaseItem.ConnectionState.DISCONNECT)
        receivedEmergencies.clear()
        endedEmergencies.clear()
    }

    fun onStartState() {}
}
