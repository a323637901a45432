package app.button

import app.buttons.ButtonBinding
import app.buttons.ButtonHandler

/**
 * Receives keys for a button binding; the handler may be null.
 */
interface KeyInputListener {
    fun handleButtonKey(button: ButtonBinding, handler: ButtonHandler?): Boolean
    fun reset()
    fun release()
}
