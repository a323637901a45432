/*
 * Routes hardware and headset key input to registered handlers, from two entry points: Android
 * KeyEvents through onKeyEvent and decoded PttButton events through consumeKey. When no
 * KeyInputListener is registered, key events pass through the headset hook router to
 * KeyEventHandlers, and each decision is recorded in the shared press history. While
 * KeyInputListeners are registered, media key presses are collected in the history instead, and
 * three timers wait for the press sequence to settle before one primary button goes to those
 * listeners. Every change to either listener list recomputes the app state listener and whether
 * SCO audio should be active.
 */
package app.button

import app.core2.AppState
import android.os.SystemClock
import android.view.KeyEvent
import androidx.annotation.MainThread
import app.buttons.ButtonBinding
import app.buttons.ButtonHandler
import app.buttons.ButtonState
import app.buttons.HandlerHolder
import app.buttons.KeyEventListener
import app.buttons.KeyResult
import app.buttons.Prioritized
import app.buttons.PttButton
import app.buttons2.HardwareButton
import app.buttons2.HeadsetButton
import app.buttons2.KeyCodeButton
import app.chat.ContactBase
import app.chat.ControllerApi
import app.contacts.model.ContactEvents
import app.dispatch.DeferredAction
import scope.ApplicationScope
import app.core2.AudioRouteController
import io.reactivex.rxjava3.kotlin.addTo
import app.settings2.ConfigAccess
import app.statebroadcast.StateBroadcaster
import app.tracker.AppStateListener
import app.tracker.AppVisibility
import app.ui.AppGlobals
import app.ui.ScreenId
import app.ui.SyncController
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.LinkedList
import timer.BackgroundTimer

/**
 * Listener lists are guarded by this object's monitor, and the press history is guarded by its own
 * monitor. Where both are held together, the history's monitor is taken first.
 */
class KeyDispatcher(
    private var selectorState: ControllerApi,
    private var pttController: AudioRouteController,
    private val backStack: PressHistory,
    config: ConfigAccess,
    contactItem: SyncController
) : KeyEventListener {
    /**
     * Runs 400 ms after a media key press in capture mode, then stops the active listeners and
     * starts the release check.
     */
    private val pttTimer = BackgroundTimer()
    /**
     * Polls until the last recorded press is no longer a down event, then dispatches the collected
     * presses.
     */
    private val pttReleaseTimer = BackgroundTimer()
    /**
     * Delays handling of a held PttButton by 300 ms while KeyInputListeners are registered.
     */
    private val sppWaitTimer = BackgroundTimer()
    /**
     * Shares the press history with this dispatcher and decides, per headset event, whether it
     * counts as a press, a release or handled.
     */
    private val keyRouter: HeadsetHookHandler
    /**
     * Weak references, so handlers that nobody else holds drop out on the next forEachListener or
     * anyListener pass.
     */
    private val listeners = LinkedList<WeakReference<KeyEventHandler>>()
    /**
     * A non-empty list switches the dispatcher into capture mode (see hasPendingListeners).
     */
    private val activeListeners = LinkedList<WeakReference<KeyInputListener>>()
    /**
     * Registered only while at least one listener of either kind exists.
     */
    private var modeListener: AppStateListener? = null
    /**
     * Set by markEventTime. Zero means headset hook releases are never suppressed by the
     * one-second window in onKeyEvent.
     */
    private var lastEventTime: Long = 0L
    private val disposables = CompositeDisposable()
    /**
     * Keeps addListener from subscribing to event 118 more than once.
     */
    private var codeSubscribed = false

    init {
        val key = AppState.getConfig()
        val logger = AppGlobals.logSink
        val buttonSetting = config.maxVoiceMessageDurationEntry()
        val logSink = AppGlobals.logSink
        // The fail-safe gets this dispatcher and the maximum voice message duration setting, and
        // the router built on the next line wraps it together with the press history.
        val buttonListener =
            HeadsetFailSafe(buttonSetting, contactItem, this, logSink)
        this.keyRouter = HeadsetHookHandler(logger, backStack, buttonListener)
    }

    /**
     * The scheduled check reschedules itself with the same delay, so one call keeps polling until
     * the recorded presses end in a release.
     */
    private fun scheduleRelease(delay: Long, handler: ButtonHandler?) {
        pttReleaseTimer.schedule(delay, { handlePttRelease(delay, handler) }, "add_new_ptt_release")
    }

    /**
     * Compares only action and key code with the newest recorded event, not timing. An empty
     * history never matches.
     */
    private fun matchesLastEvent(event: KeyEvent): Boolean =
        synchronized(backStack) {
            backStack.size >= 1 && backStack.last().getEvent().let {
                it.getAction() == event.getAction() && it.getKeyCode() == event.getKeyCode()
            }
        }

    /**
     * Example: with presses DOWN, UP recorded, the last entry is not a down, so the stack is
     * dispatched and cleared. With DOWN only, the check runs again after delay. With an empty
     * history, polling stops.
     */
    private fun handlePttRelease(delay: Long, handler: ButtonHandler?) {
        synchronized(backStack) {
            if (backStack.size != 0 && backStack.last().action != KeyEvent.ACTION_DOWN) {
                dispatchStack(backStack, handler)
                backStack.clear()
                pttReleaseTimer.stop()
            } else {
                pttReleaseTimer.stop()
                if (backStack.size != 0) {
                    this.scheduleRelease(delay, handler)
                }
            }
        }
    }

    /**
     * Runs when no further media key arrived within 400 ms. Listeners are stopped first, then
     * release detection gets 1200 ms before the stack is dispatched.
     */
    private fun handleAddButtonTimeout(handler: ButtonHandler?) {
        synchronized(backStack) {
            forEachListener(activeListeners, StopAction)
            this.scheduleRelease(1200L, handler)
            this.pttTimer.stop()
        }
    }

    /**
     * Fires after the 300 ms wait for a held button and handles it as though the button had
     * arrived then.
     */
    private fun handleSppWaitTimeout(pressed: PttButton, handler: ButtonHandler?) {
        this.sppWaitTimer.stop()
        this.handleButtonEvent(pressed, handler)
    }

    /**
     * Bindings whose priority the handler already accepts are dropped. Otherwise the button is
     * offered to every active listener, and if none takes it, all of them are reset.
     */
    private fun handleButtonEvent(pressed: PttButton, handler: ButtonHandler?) {
        if (handler != null) {
            pressed.getBinding().let {
                if (it is Prioritized && handler.isAccepted(it.priority)) {
                    return
                }
            }
        }
        if (!anyListener(activeListeners) { it.handleButtonKey(pressed.getBinding(), handler) }) {
            forEachListener(activeListeners) { it.reset() }
        }
    }

    /**
     * The selector reduces several recorded presses to one primary button. If none is found, the
     * active listeners are reset instead of receiving a key.
     */
    private fun dispatchStack(entries: Iterable<PressRecord>, handler: ButtonHandler?) {
        val primary = PttButtonSelector(entries).getPrimaryButton()
        if (primary != null) {
            forEachListener(activeListeners) { it.handleButtonKey(primary, handler) }
        } else {
            forEachListener(activeListeners) { it.reset() }
        }
    }

    /**
     * Adds or removes the app state listener so that it exists only while some listener is
     * registered. State changes post a DeferredAction for this dispatcher to the UI runner.
     */
    private fun updateModeListener() {
        if (listeners.isEmpty() && activeListeners.isEmpty()) {
            val current = modeListener
            if (current != null) {
                AppState.getLazyTimers().removeListener(current)
                modeListener = null
            }
        } else if (modeListener == null) {
            val l = object : AppStateListener {
                override fun onStateChanged(mode: AppVisibility) {
                    val runner = AppState.getUiRunner()
                    runner.post(DeferredAction(this@KeyDispatcher, 1))
                }
                override fun onVisibilityChanged(visible: Boolean) {}
            }
            AppState.getLazyTimers().addListener(l)
            modeListener = l
        }
    }

    internal fun updatePttState() {
        val visibility = AppState.getLazyTimers().getVisibility()
        // SCO is enabled while capturing. Without capture it is enabled only for plain handlers
        // when the app is not in the foreground and the selector is ready. A broadcast package
        // name disables it in every case.
        val enable = !StateBroadcaster.hasPackageName() && (
            activeListeners.isNotEmpty() ||
                (
                    listeners.isNotEmpty() &&
                        visibility != AppVisibility.Foreground &&
                        selectorState.isReady()
                    )
            )
        pttController.setScoActive(enable)
    }

    /**
     * Empties the press history and active listeners and stops the press timer, then recomputes
     * the mode listener and the SCO state. Plain listeners are kept.
     */
    @MainThread
    private fun resetAll() {
        synchronized(backStack) {
            backStack.clear()
        }
        synchronized(this) {
            activeListeners.clear()
            pttTimer.stop()
            updateModeListener()
            updatePttState()
        }
    }

    /**
     * Repeat presses reuse the outcome of the newest record: IGNORED if it was handled,
     * NOT_HANDLED otherwise, and also NOT_HANDLED when the history is empty.
     */
    private val stackResult: KeyResult
        get() = if (backStack.isNotEmpty() && backStack.last().result == KeyResult.HANDLED)
            KeyResult.IGNORED
        else
            KeyResult.NOT_HANDLED

    /**
     * Treats auto-repeated headset hook events as duplicates. For other events, the newest
     * recorded down event must share this event's downTime to count.
     */
    private fun lastEventDuplicated(event: KeyEvent): Boolean {
        if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            return true
        }
        synchronized(backStack) {
            val out = ArrayList<KeyEventWrapper>()
            backStack.forEach {
                if (it.getEvent().getAction() == KeyEvent.ACTION_DOWN) {
                    out.add(it)
                }
            }
            return out.isNotEmpty() && out.last().getEvent().downTime == event.downTime
        }
    }

    /**
     * Applies the action to each live listener and prunes cleared references in the same pass,
     * then refreshes the mode listener and SCO state because the list may have shrunk.
     */
    private fun <T> forEachListener(items: MutableList<WeakReference<T>>, action: (T) -> Unit) {
        synchronized(this) {
            items.removeAll {
                val itr = it.get()
                if (itr != null) {
                    action(itr)
                }
                itr == null
            }
            this.updateModeListener()
            this.updatePttState()
        }
    }

    /**
     * Unlike any(), this does not stop at the first match: the predicate runs before the OR, so
     * every live listener receives the call.
     */
    @MainThread
    private fun <T> anyListener(items: MutableList<WeakReference<T>>, predicate: (T) -> Boolean): Boolean {
        var result = false
        synchronized(this) {
            items.removeAll {
                val itr = it.get()
                result = itr?.let(predicate) ?: false || result
                itr == null
            }
            this.updateModeListener()
            this.updatePttState()
        }
        return result
    }

    /**
     * Returns IGNORED for events fully consumed here, HANDLED or NOT_HANDLED from dispatch, or
     * SHOULD_DEFER. Every result other than IGNORED is appended to the press history at the end.
     */
    @MainThread
    override fun onKeyEvent(event: KeyEvent): KeyResult {
        val consumed = KeyResult.IGNORED
        val handled = KeyResult.HANDLED
        var defer = KeyResult.SHOULD_DEFER
        var isDown = false
        val keyCode = event.getKeyCode()
        // The holder's handler takes part only for key codes it reports as rejected. A false
        // answer from it ends processing with HANDLED.
        val accept = HandlerHolder.handler?.takeIf { it.isRejected(keyCode) }

        if (accept != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!accept.handleKey(event.getKeyCode(), false)) {
                    return handled
                }
            } else if (!accept.dispatchKey(event.getKeyCode(), false)) {
                return handled
            }

            if (accept.isAccepted(event.getKeyCode())) {
                return consumed
            }
        }

        // Normal mode: a single wrapped event is resolved to a button and routed. Normalized key
        // code 4 and headset hooks while a package name is broadcast fall through with
        // SHOULD_DEFER.
        if (!hasPendingListeners()) {
            run decide@{
                val primary = PttButtonSelector(listOf(KeyEventWrapper(event, handled)))
                    .findFirstButton(selectorState)
                isDown = event.getAction() == KeyEvent.ACTION_DOWN
                val normalizedKeyCode = KeyCodeButton.normalizeKeyCode(event.getKeyCode())
                if (KeyCodeButton.isHeadsetHook(normalizedKeyCode)) {
                    if (StateBroadcaster.hasPackageName()) {
                        return@decide
                    }
                    // Example: markEventTime at t = 10000 ms and a hook release at t = 10800 ms
                    // gives 10000 + 1000 >= 10800, so the release is IGNORED and not recorded.
                    if (!isDown && lastEventTime > 0L &&
                        lastEventTime + 1000L >= SystemClock.elapsedRealtime()
                    ) {
                        defer = consumed
                        return@decide
                    }
                }
                // Normalized key code 4 is always deferred
                if (normalizedKeyCode != 4) {
                    // No resolvable button yields NOT_HANDLED. Repeated down events reuse the
                    // newest recorded outcome instead of reaching the router.
                    defer = if (primary == null) {
                        KeyResult.NOT_HANDLED
                    } else if (isDown && (lastEventDuplicated(event) || matchesLastEvent(event))) {
                        this.stackResult
                    } else if (isDown && matchesLastEvent(event)) {
                        this.stackResult
                    } else {
                        val decision = keyRouter.handleKeyEvent(primary, event, isDown)
                        // By state ordinal: 0 dispatches a press, 1 a release, 4 counts as handled
                        when (decision?.ordinal) {
                            0 -> dispatchPress(primary, event, accept)
                            1 -> dispatchUnhandled(primary, event, accept)
                            4 -> handled
                            else -> {
                                // Any other router decision, including null, falls back to the
                                // event's own direction.
                                if (isDown) {
                                    dispatchPress(primary, event, accept)
                                } else {
                                    dispatchUnhandled(primary, event, accept)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Capture mode: hook and media-play presses are collected, and any other key is
            // dispatched to the active listeners at once. Either way the result is IGNORED, so
            // nothing is recorded a second time below.
            if (mediaKeyCodes.contains(event.getKeyCode())) {
                // During the release check, a new press restarts it with a shorter 400 ms delay.
                if (pttReleaseTimer.isRunning()) {
                    pttReleaseTimer.stop()
                    this.scheduleRelease(400L, accept)
                } else if (!lastEventDuplicated(event) || !pttTimer.isRunning()) {
                    pttTimer.stop()
                    pttTimer.schedule(
                        400L,
                        { this.handleAddButtonTimeout(accept) },
                        "add_new_ptt_button"
                    )
                }
                // Recorded directly here because IGNORED results skip the recording step below.
                backStack.addPress(KeyEventWrapper(event, handled), false)
            } else {
                dispatchStack(listOf(KeyEventWrapper(event, handled)), accept)
            }
            defer = consumed
        }

        if (defer != consumed) {
            backStack.addPress(KeyEventWrapper(event, defer), true)
        }

        return defer
    }

    /**
     * Returns false only when the handler refuses a HardwareButton binding. In every other case
     * the event counts as consumed.
     */
    @MainThread
    override fun consumeKey(event: PttButton, handler: ButtonHandler?): Boolean {
        var eventState = event.getState()
        var accepted = handler?.let { accept ->
            (event.getBinding() as? HardwareButton)?.let { source ->
                if (eventState == ButtonState.PRESSED) {
                    accept.handleKey(source.priority, true)
                } else {
                    accept.dispatchKey(source.priority, true)
                }
            }
        } ?: true

        if (!accepted) {
            return false
        }

        // Capture mode: a held button releases the active listeners and waits 300 ms, while any
        // other state cancels that wait and is handled at once.
        if (hasPendingListeners()) {
            if (event.isHeld()) {
                forEachListener(activeListeners) { it.release() }
                if (!sppWaitTimer.isRunning()) {
                    sppWaitTimer.schedule(300L, { handleSppWaitTimeout(event, handler) }, "wait for spp")
                }
            } else {
                sppWaitTimer.stop()
                handleButtonEvent(event, handler)
            }
            return true
        }

        val queue: ContactEvents = AppState.getLazyContacts()
        // Contact events report the channel selector as their origin when a handler is present,
        // and the accessory otherwise.
        val source = if (handler != null) ScreenId.ChannelSelector else ScreenId.Accessory

        // Button kinds by ordinal
        when (event.getKind().ordinal) {
            // Kinds 0 to 2 go to the plain listeners, with the event's index as the sequence.
            // State 0 is a key down and state 1 a key up. A headset key up also clears the
            // router's hook-down flag.
            0, 1, 2 -> {
                when (eventState.ordinal) {
                    0 -> {
                        val binding = event.getBinding()
                        val sequence = event.getIndex()
                        forEachListener(listeners) { it.handleKeyDown(binding, null, sequence, handler) }
                    }
                    1 -> {
                        val binding = event.getBinding()
                        val sequence = event.getIndex()
                        if (binding is HeadsetButton) {
                            keyRouter.clearHookDown()
                        }
                        forEachListener(listeners, ButtonDispatchAction(binding, sequence, handler))
                    }
                    else -> {
                        AppGlobals.logSink
                            .info("(BUTTONS) Unexpected event, please investigate")
                    }
                }
            }
            3 -> {
                // The replay key plays the last received message again, as a command button does.
                if (eventState != ButtonState.RELEASED) {
                    AppState.getClient()?.messageManager?.replayLast()
                }
            }
            // Kinds 4 and 5 pick a contact event from the handler's filter ordinal. Without a
            // handler, the else branch applies. These kinds, and kinds 3, 6, 7 and 8, act only on
            // states other than RELEASED.
            4 -> {
                if (eventState != ButtonState.RELEASED) {
                    when (handler?.getFilter()?.ordinal) {
                        0 -> queue.onContactAdded(source, true, null)
                        1 -> queue.onRosterChanged(source, true, null)
                        2 -> queue.onUnmuted(source, true, null)
                        3 -> queue.onContactRemoved(source, true, null)
                        else -> queue.onRenamed(source, true, null)
                    }
                }
            }
            5 -> {
                if (eventState != ButtonState.RELEASED) {
                    when (handler?.getFilter()?.ordinal) {
                        0 -> queue.onMuted(source, true, null)
                        1 -> queue.onInvited(source, true, null)
                        2 -> queue.onBlocked(source, true, null)
                        3 -> queue.onUnblocked(source, true, null)
                        else -> queue.onStatusChanged(source, true, null)
                    }
                }
            }
            6 -> {
                if (eventState != ButtonState.RELEASED) {
                    queue.onContactAdded(source, true, null)
                }
            }
            7 -> {
                if (eventState != ButtonState.RELEASED) {
                    queue.onMuted(source, true, null)
                }
            }
            8 -> {
                if (eventState != ButtonState.RELEASED && handler != null) {
                    handler.reset()
                }
            }
            else -> {}
        }

        return true
    }

    /**
     * Capture mode returns NOT_HANDLED without calling any listener. Otherwise the result is
     * HANDLED when at least one plain listener accepts the key down.
     */
    fun dispatchPress(pressed: ButtonBinding, event: KeyEvent?, handler: ButtonHandler?): KeyResult {
        val notHandled = KeyResult.NOT_HANDLED
        if (hasPendingListeners()) {
            return notHandled
        }
        val matched = anyListener(listeners) {
            it.handleKeyDown(pressed, event, 0, handler)
        }
        return if (matched) KeyResult.HANDLED else notHandled
    }

    /**
     * Same rule as dispatchPress for key up. In addition, the history reporting a handled press
     * after an unhandled one also makes the result HANDLED.
     */
    fun dispatchUnhandled(
        label: ContactBase,
        event: KeyEvent?,
        handler: ButtonHandler?
    ): KeyResult {
        val notHandled = KeyResult.NOT_HANDLED
        if (hasPendingListeners()) {
            return notHandled
        }
        return if (anyListener(listeners) { it.handleKeyUp(label, event, 0, handler) } ||
            backStack.hasHandledAfterUnhandled()
        ) {
            KeyResult.HANDLED
        } else {
            notHandled
        }
    }

    /**
     * Opens the one-second window in which headset hook releases are ignored, and resets the
     * router.
     */
    fun markEventTime() {
        lastEventTime = SystemClock.elapsedRealtime()
        keyRouter.reset()
    }

    @MainThread
    fun addListener(callback: KeyEventHandler) {
        // resetAll drops any active listeners and recorded presses first. The first call also
        // adds the event-118 subscription, which is released only by dispose.
        this.resetAll()
        synchronized(this) {
            listeners.add(WeakReference(callback))
            updateModeListener()
            updatePttState()
        }
        // Recompute the PTT state whenever event 118 arrives
        if (!codeSubscribed) {
            codeSubscribed = true
            ApplicationScope.subscribeCode(118) {
                updatePttState()
            }.addTo(disposables)
        }
    }

    /**
     * Replaces any previous active listeners, because resetAll clears them before the new ones are
     * added.
     */
    @MainThread
    fun addListeners(itr: Array<out KeyInputListener>) {
        var i = 0
        this.resetAll()
        synchronized(this) {
            while (i < itr.size) {
                activeListeners.add(WeakReference(itr[i]))
                i++
            }
            updateModeListener()
            updatePttState()
        }
    }

    /**
     * Plain listeners are cleared before resetAll, so the mode listener is removed because both
     * lists are then empty.
     */
    @MainThread
    fun dispose() {
        synchronized(this) {
            listeners.clear()
        }
        this.resetAll()
        disposables.dispose()
    }

    /**
     * A non-empty active list is what every capture-mode branch in this class tests.
     */
    fun hasPendingListeners(): Boolean = activeListeners.isNotEmpty()

    /**
     * True while the router has seen a headset hook down that has not been cleared yet.
     */
    val isBusy: Boolean
        get() = keyRouter.hookDown

    fun resetRouter() {
        keyRouter.clearHookDown()
    }

    @MainThread
    fun clearState() {
        this.resetAll()
    }

    companion object {
        /**
         * Only these two key codes are collected into the press history in capture mode.
         */
        private val mediaKeyCodes = arrayOf(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY)
    }
}
