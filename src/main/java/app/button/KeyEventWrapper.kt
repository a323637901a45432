package app.button

import android.view.KeyEvent
import app.buttons.KeyResult

class KeyEventWrapper(
    private val event: KeyEvent,
    private val identifier: KeyResult
) : PressRecord {
    /**
     * Key code and action are read once at construction; toString shows the wrapped event instead.
     */
    private val keyCode: Int = event.keyCode
    private val action: Int = event.action

    override fun getAction(): Int {
        return action
    }

    override fun getResult(): KeyResult {
        return identifier
    }

    fun getEvent(): KeyEvent {
        return event
    }

    override fun getKeyCode(): Int {
        return keyCode
    }

    override fun toString(): String {
        return event.toString()
    }
}
