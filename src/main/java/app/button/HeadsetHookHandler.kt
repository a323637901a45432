/*
 * Turns headset hook key events into PRESSED, RELEASED or UNCHANGED and reports hook down and up
 * to a HeadsetHookListener. Headset1 follows the real key down and up. Headset2 and Headset3
 * toggle on presses, and the shared backstack of recent records tells a fresh press from a stray
 * one. A quick legacy double click starts a 1000 ms lockout, and any press during that lockout
 * returns UNCHANGED.
 */
package app.button

import android.os.SystemClock
import android.view.KeyEvent
import app.buttons.ButtonOrigin
import app.buttons.ButtonState
import app.buttons2.HeadsetButton
import app.chat.ContactBase
import app.ui.AppGlobals
import app.ui.Logger

class HeadsetHookHandler(private val logger: Logger?, private val backstack: List<PressRecord>, private val callback: HeadsetHookListener
) {
    /**
     * -1 means no lockout, because it is always below SystemClock.elapsedRealtime.
     */
    private var lockoutEndTime: Long = -1
    private var lastClickTime: Long = -1
    var hookDown: Boolean = false
        private set

    /** @return the state the headset button ends up in */
    private fun onHookPress(button: HeadsetButton): ButtonState {
        var consume: ButtonState = ButtonState.UNCHANGED

        // presses that arrive before the lockout expires are ignored
        var ignoreEvent: Boolean
        // The check is strict, so a press exactly at lockoutEndTime is still ignored, and each
        // ignored press pushes the end 1000 ms past itself.
        if (SystemClock.elapsedRealtime() > lockoutEndTime) {
            lockoutEndTime = -1
            ignoreEvent = false
        } else {
            // ignore it and extend the lockout
            AppGlobals.logSink.warn("(MEDIA KEY) Got another event before lockout expired, restarting lockout")
            lockoutEndTime = SystemClock.elapsedRealtime() + 1000
            ignoreEvent = true
        }


        if (ignoreEvent) {
            return consume
        }

        val backstackCount: Int
        synchronized(backstack) {
            val filteredStack = backstack.filter { s -> s.keyCode == KeyEvent.KEYCODE_HEADSETHOOK }
            var lastAction: Int? = null
            var count = 0
            for (here in filteredStack) {
                // A DOWN always counts, and an UP counts only when it does not follow a DOWN, so
                // DOWN, UP, UP gives 2 and DOWN, UP gives 1.
                val incrementCount = (here.action == KeyEvent.ACTION_DOWN) || lastAction == null || lastAction != KeyEvent.ACTION_DOWN
                if (incrementCount) count++
                lastAction = here.action
            }
            backstackCount = count
        }

        // For Headset3, a down hook is released. With the hook up, any counted HEADSETHOOK record
        // makes the press return UNCHANGED, and only a zero count lets the press set the hook
        // down.
        if (button.type == ButtonOrigin.Headset3 && (backstackCount >= 1 || hookDown)) {
            if (!hookDown) {
                // repeated press while the hook is up: ignore it
                return consume
            }


            onHookUp(button)
            consume = ButtonState.RELEASED

        } else if (button.type == ButtonOrigin.Headset2 && hookDown) {
            onHookUp(button)
            consume = ButtonState.RELEASED
        } else {
            // a quick second click on a legacy headset releases the hook and starts a lockout
            if (button.type == ButtonOrigin.Headset2) {
                // Delta is measured from the last press seen with the hook up: down at 10000,
                // release at 10600, then a press at 11200 gives 1200 < 1500 and starts the
                // lockout.
                val now = SystemClock.elapsedRealtime()
                val delta = now - lastClickTime
                lastClickTime = now


                val secondClickRegistered = delta < 1500
                if (secondClickRegistered) {
                    logger?.warn("(MEDIA KEY) Got double click for legacy headset within " + delta + " ms, starting lockout")
                    lockoutEndTime = SystemClock.elapsedRealtime() + 1000
                    onHookUp(button)
                    ignoreEvent = true
                    consume = ButtonState.RELEASED
                }

            }

            if (!ignoreEvent) {
                logger?.warn("(MEDIA KEY) Headset hook down")
                hookDown = true
                callback.onHeadsetDown(button)
                consume = ButtonState.PRESSED
            }

        }
        return consume
    }

    private fun onHookUp(button: ContactBase) {
        this.logger?.warn("(MEDIA KEY) Headset hook up")
        hookDown = false
        callback.onHeadsetUp(button)
    }

    fun handleKeyEvent(button: ContactBase, event: KeyEvent?, keyDown: Boolean): ButtonState? {
        var ret: ButtonState? = ButtonState.UNCHANGED
        if (button !is HeadsetButton) {
            return null
        }

        // canceled key events are dropped
        if (event != null) {
            // Infix and binds tighter than ==, so this compares the masked flags with
            // FLAG_CANCELED.
            val isCanceled = event.flags and KeyEvent.FLAG_CANCELED == KeyEvent.FLAG_CANCELED
            if (isCanceled) {
                return ret
            }
        }

        if (keyDown) {
            ret = onHookPress(button)
        } else if (button.type == ButtonOrigin.Headset1) {
            onHookUp(button)
            ret = ButtonState.RELEASED
        } else {
            // attempt to handle weird key up order
            val filtered: List<PressRecord>
            synchronized(backstack) {
                filtered = backstack.filter { s -> s.keyCode == KeyEvent.KEYCODE_HEADSETHOOK }
            }
            // An empty filtered list, or one starting with a non-DOWN record, makes this key up
            // act as a press and toggle the hook; otherwise the result stays UNCHANGED.
            val isSimpleEvent = filtered.firstOrNull()?.action == KeyEvent.ACTION_DOWN
            if (!isSimpleEvent) {
                ret = onHookPress(button)
            }

        }
        return ret
    }

    fun reset() {
        hookDown = false
        lockoutEndTime = -1
        lastClickTime = -1
        callback.reset()
    }

    /**
     * Unlike reset, this leaves the lockout, click time and callback untouched.
     */
    fun clearHookDown() {
        this.hookDown = false
    }
}
