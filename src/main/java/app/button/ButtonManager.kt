package app.button

import app.core2.AppState
import android.view.KeyEvent
import app.buttons.ButtonBinding
import app.buttons.ButtonHandler
import app.buttons.KeyResult
import app.chat.ContactBase
import app.chat.SessionManager
import app.buttons2.EmergencyButton
import app.buttons2.HardwareButton
import app.buttons2.ScreenButton
import app.channel.Channel2
import app.ui.AppGlobals
import app.tracker.AppVisibility

/**
 * Coordinates hardware and software Button handling for the client app.
 *
 * @property client Active client.
 * @property debouncer Debounce policy for hardware key filtering.
 * @property buttonHandler Button dispatcher for client-facing control events.
 * @property hardwareHandler Handler for emergency Button dispatch.
 * @property softwareHandler Software handler for emergency triggers.
 * @property backgroundGuard Guard against background Button handling.
 * @property resetHandler Handles command Buttons through the message manager.
 * @property keyHandler Key dispatcher that resolves Button behavior.
 */
class ButtonManager private constructor() : KeyEventHandler, KeyInputListener {
    /**
     * Read once, when the lazy singleton is built, so a later change to AppState.getClient() is not
     * seen.
     */
    private val client: SessionManager? = AppState.getClient()
    private val debouncer: DebounceFilter
    private val buttonHandler: ClientButtonHandler
    private val hardwareHandler: EmergencyButtonHandler
    private val softwareHandler: SoftwareButtonHandler
    private val backgroundGuard: BackgroundGuard
    private val resetHandler: ResetHandler
    private val keyHandler: KeyDispatchPolicy

    init {
        // The software handler and the key dispatch policy share this one resolver.
        val contactManager = ButtonContactResolver(client) { AppState.getMainScreen()?.get() }
        debouncer = DebounceFilter()
        buttonHandler = ClientButtonHandler(client)
        hardwareHandler = EmergencyButtonHandler(client)
        softwareHandler = SoftwareButtonHandler(client, contactManager)
        backgroundGuard = BackgroundGuard(client)
        resetHandler = ResetHandler(client)
        keyHandler = KeyDispatchPolicy(AppState.getMessaging(), contactManager)
    }

    /**
     * Check whether a client Button is enabled, keeping its talk mode.
     *
     * @param button Client button entry to check.
     * @param handler Optional key handler.
     * @return True when the Button is enabled.
     */
    override fun handleButtonKey(button: ButtonBinding, handler: ButtonHandler?): Boolean {
        if (button !is ContactBase) {
            return false
        }
        // A screen button is refused while another PTT button is active.
        if (button is ScreenButton && AppState.getPttButtons().activeButton?.isActive == true) {
            return false
        }
        val previous = if (button is HardwareButton) {
            AppState.getPttButtons().findKeyAction(button.keyCode)
        } else {
            null
        }
        // The talk mode is saved before isEnabled and written back after it, so the check leaves
        // the mode unchanged.
        val mode = button.mode
        val enabled = AppState.getPttButtons().isButtonActive(button)
        button.mode = mode
        if (button is HardwareButton) {
            val shouldBeEmergencyOnly = EmergencyButton.FACTORY.wrap(
                button,
                client?.emergencyManager?.currentChannel as? Channel2,
                handler
            ) != null
            // An unregistered button takes the current emergency result. A registered one stays
            // emergency-only only when both its stored flag and the current result are true.
            button.emergencyOnly = if (previous == null) {
                shouldBeEmergencyOnly
            } else {
                previous.emergencyOnly && shouldBeEmergencyOnly
            }
        }
        return enabled
    }

    /**
     * Dispatch the KeyEvent to the registered Button.
     *
     * @param button Client button entry being activated.
     * @param event Key event, null when the press has none.
     * @param keyCode Hardware key code when available.
     * @param handler Active key handler.
     * @return True when the event is handled.
     */
    override fun handleKeyDown(button: ButtonBinding, event: KeyEvent?, keyCode: Int, handler: ButtonHandler?): Boolean {
        if (button !is ContactBase) {
            return false
        }
        AppGlobals.logSink.info("(BUTTONS) Button press for " + button.describe())

        // Drop duplicate rugged key events and pause-state pings before dispatch.
        if (debouncer.debouncePress(button, event == null) == 2) {
            return false
        }

        // Dispatch client-facing emergency triggers before any key routing.
        if (buttonHandler.handleButton(button, handler) == 2) {
            // Only 2 stops the press here; 1 and 3 continue to the next stage.
            return false
        }

        // Route hardware emergency Buttons ahead of software Button dispatch.
        if (hardwareHandler.handlePress(button, keyCode, handler) == 1) {
            return true
        }

        // Dispatch software Button triggers before regular key handling.
        if (softwareHandler.dispatchSoftware(button, keyCode) == 1) {
            return true
        }

        // Suppress background key handling when the UI does not opt in.
        if (AppState.getLazyTimers().visibility == AppVisibility.Background && !button.isHandleInBackground) {
            return false
        }

        // Command Buttons are consumed before default key dispatch.
        if (button.supportsCommand(keyCode)) {
            // On press the command is only consumed; the replay runs on release through
            // resetHandler.
            return true
        }

        // Execute the mapped key action when available.
        val handled = keyHandler.resolveKeyDown(button, event, keyCode)
        if (handled == 1) {
            return true
        }
        // Result 4 reports a key error to the client but still counts as handled, so the event
        // goes no further.
        if (handled == 4) {
            client?.onKeyError()
            return true
        }
        return false
    }

    /**
     * Stop the KeyEvent for a Button.
     *
     * @param button Client button entry being released.
     * @param event Key event, null when the release has none.
     * @param keyCode Hardware key code when available.
     * @param handler Active key handler.
     * @return True when the release is handled.
     */
    override fun handleKeyUp(button: ButtonBinding, event: KeyEvent?, keyCode: Int, handler: ButtonHandler?): Boolean {
        if (button !is ContactBase) {
            return false
        }
        AppGlobals.logSink.info("(BUTTONS) Button release for " + button.describe())

        // Ignore duplicate or filtered release events.
        if (debouncer.debounceRelease(button) == 2) {
            return false
        }

        // Dispatch client-facing release handling first.
        if (buttonHandler.handleButtonRelease(button, handler) == 2) {
            // Only 2 stops the release; 1 and 3 continue.
            return false
        }

        // Route hardware emergency releases ahead of software Button dispatch.
        if (hardwareHandler.handleButtonRelease(button, keyCode, handler) == 1) {
            return true
        }

        // Suppress background key release handling when the UI does not opt in.
        if (backgroundGuard.checkBackground(button) == 2) {
            return false
        }

        // Consume command Buttons.
        if (resetHandler.handleButton(button, keyCode) == KeyResult.HANDLED) {
            return true
        }

        // Release the mapped key action when available.
        val handled = keyHandler.resolveKeyUp(button, event, keyCode)
        if (handled == 1) {
            return true
        }
        if (handled == 4) {
            client?.onKeyError()
            return true
        }
        return false
    }

    /** No Button-specific state to reset. */
    override fun reset() {}

    /** No Button-specific input resources to release. */
    override fun release() {}

    companion object {
        /**
         * Built on first access. The default synchronization of lazy keeps a single instance
         * across threads.
         */
        @JvmStatic
        val instance = lazy { ButtonManager() }
    }
}
