package app.button

import app.chat.ContactBase
import app.chat.SessionManager
import app.buttons.ButtonHandler
import app.controls.ButtonType
import app.buttons2.EmergencyButton
import app.buttons2.HardwareButton
import app.channel.Channel2
import emergency.EmergencyManager
import emergency.ExitReason

/**
 * Button handler for hardware Buttons with emergency policies.
 *
 * @property client Target client.
 */
class EmergencyButtonHandler(private val client: SessionManager?) {

    /** Check whether an emergency dispatch is available for the current state. */
    private fun isEmergencyAvailable(
        emergency: EmergencyManager,
        button: ContactBase,
        keyCode: Int,
        handler: ButtonHandler?
    ): Boolean {
        val channel = emergency.currentChannel as? Channel2
        // Unavailable when emergency is off, when the current contact is not a Channel2, or when
        // it is already an emergency channel.
        if (!emergency.isEnabled() || channel?.isEmergencyChannel != false) return false
        return button.supportsOption(keyCode) ||
            EmergencyButton.FACTORY.wrap(button, channel, handler) != null
    }

    /**
     * Handle the hardware press and trigger an emergency when required.
     * @param button Incoming button.
     * @param keyCode Hardware key code.
     * @param handler Active key handler.
     * @return 1 when the press is handled, else 3.
     */
    fun handlePress(
        button: ContactBase,
        keyCode: Int,
        handler: ButtonHandler?
    ): Int {
        // Without a client nothing is handled.
        val client = client ?: return 3
        val emergency = client.emergencyManager
        if (!isEmergencyAvailable(emergency, button, keyCode, handler)) {
            return 3
        }

        // A hardware key that the enabled handler claims ends the emergency instead of starting
        // one.
        if (button is HardwareButton &&
            emergency.isLocked &&
            handler?.isEnabled() == true &&
            handler.isKeyHandled(button.keyCode)) {
            emergency.endEmergency(ExitReason.HARDWARE, null, null, null, false)
            return 1
        }

        // Any other available press triggers a hardware emergency.
        emergency.handleButton(ButtonType.HARDWARE, null)
        return 1
    }

    /**
     * Handle the hardware release and stop any pending emergency cycle.
     * @param button Incoming button.
     * @param keyCode Hardware key code.
     * @param handler Active key handler.
     * @return 1 when the release is handled, else 3.
     */
    fun handleButtonRelease(
        button: ContactBase,
        keyCode: Int,
        handler: ButtonHandler?
    ): Int {
        val client = client ?: return 3
        val emergency = client.emergencyManager
        if (!isEmergencyAvailable(emergency, button, keyCode, handler)) {
            return 3
        }

        // A release acts only while a hardware press is pending; cancelling it (isActive) counts
        // as handled.
        if (!emergency.isHardwarePressPending()) {
            return 3
        }

        emergency.isActive
        return 1
    }
}
