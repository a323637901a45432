package app.button

import app.core2.AppState
import app.chat.ContactBase
import app.chat.SessionManager
import app.buttons.ButtonHandler
import app.buttons2.HardwareButton
import app.buttons2.EmergencyButton
import app.buttons2.SystemButton
import app.channel.Channel2

/**
 * Button dispatcher for client Button events.
 *
 * @property client Target client.
 */
class ClientButtonHandler(private val client: SessionManager?) {

    /** Internal button lookup for system and hardware binding. */
    private fun resolveButton(button: ContactBase): ContactBase? {
        // Hardware buttons are matched by key code and all other buttons by contact id.
        return when (button) {
            is HardwareButton -> AppState.getPttButtons().findKeyAction(button.keyCode)
            else -> AppState.getPttButtons().findButtonById(button.id)
        }
    }

    /** Internal dispatch guard for emergency Button routing. */
    private fun shouldDispatch(button: ContactBase, handler: ButtonHandler?): Boolean {
        val emergency = client?.emergencyManager
        val channel = emergency?.currentChannel as? Channel2
        // Dispatch proceeds unless emergency is enabled and the current contact is a non-emergency
        // Channel2; in that case it proceeds only when no emergency wrapper applies.
        if (emergency?.isEnabled() != true || channel == null || channel.isEmergencyChannel) return true
        return EmergencyButton.FACTORY.wrap(button, channel, handler) == null
    }

    /** Internal gating for emergency Button handling. */
    private fun isHandledLocally(button: ContactBase, handler: ButtonHandler?): Boolean {
        val resolved = resolveButton(button)
        if (resolved == null) {
            // An unregistered button that is not hardware is never handled locally.
            val hardware = button as? HardwareButton ?: return false
            if (!EmergencyButton.FACTORY.shouldWrap(hardware, handler)) return false
            return EmergencyButton.FACTORY.wrap(
                hardware,
                client?.emergencyManager?.currentChannel as? Channel2,
                handler
            ) == null
        }
        // A registered hardware button flagged emergency-only is dropped when no emergency wrapper
        // applies to the current contact.
        if (button is HardwareButton && button.emergencyOnly) {
            return EmergencyButton.FACTORY.wrap(
                button,
                client?.emergencyManager?.currentChannel as? Channel2,
                handler
            ) == null
        }
        return false
    }

    /**
     * Dispatch a press event.
     * @param button The triggered button.
     * @param handler The active KeyHandler.
     * @return 1 when handled, 2 when the event is dropped, 3 when the button is not applicable.
     */
    fun handleButton(button: ContactBase, handler: ButtonHandler?): Int {
        // Only system and hardware buttons are handled here; anything else returns 3.
        if (button !is SystemButton && button !is HardwareButton) return 3
        if (isHandledLocally(button, handler)) return 2
        val resolved = resolveButton(button)
        if (resolved == null) {
            (button as? HardwareButton)?.let { hardware ->
                if (EmergencyButton.FACTORY.wrap(
                    button,
                    client?.emergencyManager?.currentChannel as? Channel2,
                    handler
                ) != null) {
                    // An unregistered hardware button becomes emergency-only when an emergency
                    // wrapper exists for the current contact.
                    hardware.emergencyOnly = true
                }
            }
            return if (AppState.getPttButtons().isButtonAllowed(button, shouldDispatch(button, handler))) 1 else 2
        }
        // A registered button takes its state from the stored entry and counts as handled.
        resolved.copyTo(button)
        return 1
    }

    /**
     * Dispatch a release event.
     * @param button The released button.
     * @param handler The active KeyHandler.
     * @return 1 when handled, 2 when the event is dropped, 3 when the button is not applicable.
     */
    fun handleButtonRelease(button: ContactBase, handler: ButtonHandler?): Int {
        // Same flow as handleButton, applied to releases.
        if (button !is SystemButton && button !is HardwareButton) return 3
        if (isHandledLocally(button, handler)) return 2
        val resolved = resolveButton(button)
        if (resolved == null) {
            (button as? HardwareButton)?.let { hardware ->
                if (EmergencyButton.FACTORY.wrap(
                    button,
                    client?.emergencyManager?.currentChannel as? Channel2,
                    handler
                ) != null) {
                    hardware.emergencyOnly = true
                }
            }
            return if (AppState.getPttButtons().isButtonAllowed(button, shouldDispatch(button, handler))) 1 else 2
        }
        resolved.copyTo(button)
        return 1
    }
}
