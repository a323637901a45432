package app.button

import app.buttons.ButtonBinding
import app.buttons.ButtonHandler

/**
 * Callback wrapper for key-up Button dispatch.
 *
 * @param button The Button being released.
 * @param keyCode The hardware key code.
 * @param handler The active KeyHandler.
 */
class ButtonDispatchAction(
    private val button: ButtonBinding,
    private val keyCode: Int,
    private val handler: ButtonHandler?
) : (KeyEventHandler) -> Unit {

    /**
     * Dispatch the released Button.
     * @param it Callback recipient.
     */
    override fun invoke(it: KeyEventHandler) {
        // Passes a null KeyEvent, so the recipient handles this as a release with no accompanying
        // event.
        it.handleKeyUp(button, null, keyCode, handler)
    }
}
