/*
 * Contract for handling a key press and a key release on a button binding, each returning a
 * Boolean.
 */
package app.button

import android.view.KeyEvent
import app.buttons.ButtonBinding
import app.buttons.ButtonHandler

interface KeyEventHandler {
    fun handleKeyDown(button: ButtonBinding, event: KeyEvent?, keyCode: Int, handler: ButtonHandler?): Boolean
    fun handleKeyUp(button: ButtonBinding, event: KeyEvent?, keyCode: Int, handler: ButtonHandler?): Boolean
}
