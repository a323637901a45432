/*
 * Adapts an Android KeyEvent into a PressRecord, copying its key code and action once at
 * construction and pairing them with a KeyResult.
 */
package app.button

import android.view.KeyEvent
import app.buttons.KeyResult

class KeyEventWrapper(
    private val event: KeyEvent,
    private val identifier: KeyResult
) : PressRecord {
    override val keyCode: Int = event.keyCode
    override val action: Int = event.action

    override val result: KeyResult
        get() = identifier

    fun getEvent(): KeyEvent {
        return event
    }

    override fun toString(): String {
        return event.toString()
    }
}
