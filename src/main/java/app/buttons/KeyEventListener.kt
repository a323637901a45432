/*
 * Receives raw key events and button events on the main thread.
 */
package app.buttons

import android.view.KeyEvent
import androidx.annotation.MainThread

interface KeyEventListener {
	@MainThread
	fun onKeyEvent(event: KeyEvent): KeyResult

	@MainThread
	fun consumeKey(event: PttButton, handler: ButtonHandler?): Boolean

}
