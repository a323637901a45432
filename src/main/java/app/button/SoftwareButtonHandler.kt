package app.button

import app.buttons2.SoftButton
import app.buttons2.SoftwareButton
import app.chat.ContactBase
import app.chat.SessionManager

/**
 * Internal software Button handler.
 *
 * @property client Target client.
 * @property policy Contact lookup strategy.
 */
class SoftwareButtonHandler(private val client: SessionManager?, private val policy: BindingResolver) {
    /**
     * Dispatch software Button actions for supported emergency commands.
     * @param button Button to inspect.
     * @param keyCode Hardware or synthetic command key code.
     * @return 1 when handled, 4 when the binding is consumed, 3 when not applicable.
     */
    fun dispatchSoftware(button: ContactBase, keyCode: Int): Int {
        if (button !is SoftwareButton && button !is SoftButton) return 3
        // Only key code 2 is dispatched here; other codes return 3 and fall through to later
        // stages.
        if (keyCode != 2) return 3
        val cmd = button.getRank(keyCode)
        val route = policy.resolveBinding(button, true, cmd)
        // A consumed route returns 4 and no SOS is sent.
        if (route.isConsumed) return 4
        // With a null client nothing is sent, yet 1 is still returned.
        client?.sendSos(route.binding.getTarget(), button.sosOption())
        return 1
    }
}
