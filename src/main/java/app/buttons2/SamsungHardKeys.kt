/*
 * Reads Samsung Knox hard-key report intents and turns them into PTT or SOS button events, but
 * only on Samsung hardware. parseHardKeyIntent takes the key code and the report type from the
 * extras, looks up the button action configured for that key through the controller and builds a
 * new HardwareButton if none is found.
 */
package app.buttons2

import android.content.Intent
import android.os.Build
import app.button.PressInfo
import app.buttons.ButtonKind
import app.buttons.ButtonState
import app.buttons.PttButton
import app.buttons.TalkMode
import app.chat.ControllerApi
import app.chat.AppServices
import java.util.Locale

object SamsungHardKeys {

    fun parseHardKeyIntent(intent: Intent, controller: ControllerApi): PttButton? {
        // On any other manufacturer, every intent gives null.
        if (!isSamsungDevice()) {
            return null
        }

        if (intent.action == "com.samsung.android.knox.intent.action.HARD_KEY_REPORT") {
            val keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", -1)
            if (keyCode == -1) {
                return null
            }
            // Report type 1 means pressed and 2 means released; any other value, or a missing one
            // (-1), gives null.
            val type = when (intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", -1)) {
                1 -> ButtonState.PRESSED
                2 -> ButtonState.RELEASED
                else -> return null
            }
            // A key with no configured action gets a new hold-to-talk HardwareButton that uses a
            // fresh id and the key code as its text.
            val action = controller.findKeyAction(keyCode) ?: HardwareButton(AppServices.getProxy().nextId(),
                keyCode.toString(), TalkMode.HOLD_TO_TALK, true)
            // Key 1079 is treated as SOS; every other key code becomes Ptt1.
            return PressInfo(action, type, if (keyCode == 1079) ButtonKind.Sos else ButtonKind.Ptt1)
        }
        return null
    }

    fun isSosButton(button: HardwareButton): Boolean {
        return isSamsungDevice() && button.keyCode == 1079
    }

    private fun isSamsungDevice(): Boolean {
        val value = try {
            // MANUFACTURER is read by reflection, and any exception gives null; a null or empty
            // value then becomes a placeholder that never equals "samsung".
            Build::class.java.getField("MANUFACTURER").get(null) as? String
        } catch (_: Exception) {
            null
        }
        val manufacturer = if (value.isNullOrEmpty()) "Unknown manufacturer" else value
        return manufacturer.lowercase(Locale.ROOT) == "samsung"
    }
}
