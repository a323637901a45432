/*
 * Turns a Honeywell audio-PTT broadcast into a press or release on the Ptt1 kind. It uses the
 * controller's button for key 675, or a new hold-to-talk button when the controller has none.
 */
package app.buttons2

import android.content.Intent
import app.button.PressInfo
import app.buttons.ButtonKind
import app.buttons.ButtonState
import app.buttons.PttButton
import app.buttons.TalkMode
import app.chat.AppServices
import app.chat.ControllerApi

object HoneywellIntents {
    @JvmStatic
    fun parseAudioPttIntent(intent: Intent, controller: ControllerApi): PttButton? {
        val keyCode = ButtonKind.Ptt1
        val action = intent.action

        if (action != "com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE") {
            return null
        }

        // A missing extra reads as -1, so only states 1 and 0 produce a result and anything else
        // returns null.
        val state = intent.getIntExtra("audioPTTState", -1)
        if (state == 1) {
            return PressInfo(getPttButton(controller), ButtonState.PRESSED, keyCode)
        }

        if (state == 0) {
            return PressInfo(getPttButton(controller), ButtonState.RELEASED, keyCode)
        }

        return null
    }

    private fun getPttButton(controller: ControllerApi): HardwareButton {
        val btn = controller.findKeyAction(675)
        if (btn == null) {
            // A new button with a fresh proxy id is built on each call that finds no existing one.
            val proxy = AppServices.getProxy()
            return HardwareButton(proxy.nextId(), "675", TalkMode.HOLD_TO_TALK, true)
        }

        return btn
    }
}
