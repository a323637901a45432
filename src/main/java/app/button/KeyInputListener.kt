package app.button

import app.buttons.ButtonBinding
import app.buttons.ButtonHandler

/**
 * Receives keys for a button binding; the key identifier may be null.
 */
interface KeyInputListener {
    fun handleButtonKey(button: ButtonBinding, keyIdentifier: ButtonHandler?): Boolean
    fun reset()
    fun release()
}
