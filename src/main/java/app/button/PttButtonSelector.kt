/*
 * Filters a sequence of recorded key presses and derives a push-to-talk button from the first
 * press that remains. The constructor drops navigation keys once, so getPrimaryButton and
 * findFirstButton read the same filtered list and key off its first record's normalized code. For
 * the headset hook, getPrimaryButton also counts key-up records to pick the variant.
 * getPrimaryButton builds a new button object, while findFirstButton looks up an existing one
 * through the supplied ControllerApi. The companion helpers map an origin to a talk mode and a key
 * code to a localized label.
 */
package app.button

import app.core2.AppState
import android.view.KeyEvent
import app.buttons.ButtonOrigin
import app.buttons.TalkMode
import app.buttons2.EmergencyButton
import app.buttons2.HardwareButton
import app.buttons2.HeadsetButton
import app.buttons2.KeyCodeButton
import app.buttons2.MediaButton
import app.chat.ContactBase
import app.chat.ControllerApi
import app.chat.Crypto

/**
 * Picks a push-to-talk button from recorded key presses, ignoring navigation keys.
 */
class PttButtonSelector(events: kotlin.collections.Iterable<PressRecord?>) {
    private val events: java.util.ArrayList<PressRecord?>

    init {
        val out = ArrayList<PressRecord?>()
        for (ev in events) {
            // A null record in the input throws NullPointerException here.
            val keyCode = ev!!.keyCode
            // Back, Enter and every D-pad key, including center and the diagonals, are removed;
            // the other records keep their order.
            val isNavigation =
                (keyCode == KeyEvent.KEYCODE_BACK) ||
                    (keyCode == KeyEvent.KEYCODE_ENTER) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT)

            if (!isNavigation) out.add(ev)
        }
        this.events = out
    }

    /**
     * Returns null when every record was a navigation key. Keys that isMediaButton rejects become
     * a HardwareButton, and media keys other than the hook become a MediaButton; both carry the id
     * taken before branching.
     */
    fun getPrimaryButton(): ContactBase? {
        if (events.isEmpty()) return null

        // Only the first record's key decides the kind of button; later records matter only when
        // counting headset releases.
        val keyCode = KeyCodeButton.normalizeKeyCode(events[0]!!.keyCode)
        val from = Crypto.getInstance().nextId()

        if (KeyCodeButton.isMediaButton(keyCode)) {
            // interpretation for keys pressed on Headset
            if (KeyCodeButton.isHeadsetHook(keyCode)) {
                // Counts releases to tell single, double and triple presses apart: 0 or 1 ups give
                // Headset1, 3 or 6 give Headset3, and 2, 4 or 5 give Headset2, because the modulo
                // test runs before the fallback.
                val pressEvents = ArrayList<PressRecord?>()
                for (pr in events) {
                    if (pr!!.action == KeyEvent.ACTION_UP) pressEvents.add(pr)
                }

                if (pressEvents.size < 2) {
                    return HeadsetButton(
                        Crypto.getInstance().nextId(),
                        keyCode.toString(),
                        toTriggerMode(ButtonOrigin.Headset1),
                        ButtonOrigin.Headset1,
                        true
                    )
                } else if (pressEvents.size % 3 == 0) {
                    return HeadsetButton(
                        Crypto.getInstance().nextId(),
                        keyCode.toString(),
                        toTriggerMode(ButtonOrigin.Headset3),
                        ButtonOrigin.Headset3,
                        true
                    )
                } else {
                    return HeadsetButton(
                        Crypto.getInstance().nextId(),
                        keyCode.toString(),
                        toTriggerMode(ButtonOrigin.Headset2),
                        ButtonOrigin.Headset2,
                        true
                    )
                }
            } else {
                return MediaButton(
                    from,
                    keyCode.toString(),
                    toTriggerMode(ButtonOrigin.Media),
                    true
                )
            }
        } else {
            return HardwareButton(
                from,
                keyCode.toString(),
                toTriggerMode(ButtonOrigin.Hardware),
                true
            )
        }
    }

    /**
     * Returns an already configured button instead of creating one: a key action for hardware
     * keys, the current channel for the headset hook and a key binding for other media keys.
     * Returns null when no records remain.
     */
    fun findFirstButton(buttons: ControllerApi): ContactBase? {
        // PTT buttons may be HardwareButtons or MediaButtons, depending upon keycode
        if (events.isEmpty()) return null
        val keyCode = KeyCodeButton.normalizeKeyCode(events[0]!!.keyCode)

        if (!KeyCodeButton.isMediaButton(keyCode)) {
            // these are all HardwareButton
            return buttons.findKeyAction(keyCode)
        } else {
            // These are MediaButton, or the headset button
            if (KeyCodeButton.isHeadsetHook(keyCode)) return buttons.currentChannel
            else return buttons.findKeyBinding(keyCode)
        }
    }

    companion object {
        @JvmStatic
        fun toTriggerMode(s: ButtonOrigin): TalkMode {
            // origins at ordinals 9 and 10 toggle, all others are hold-to-talk
            return when (s.ordinal) {
                9, 10 -> TalkMode.TOGGLE
                else -> TalkMode.HOLD_TO_TALK
            }
        }

        /**
         * Resolves a display name by checking the emergency type first, then the F-key and game
         * pad ranges, then specific key codes, and last a generic media or hardware name.
         */
        @JvmStatic
        fun getButtonLabel(button: ContactBase, keyCode: Int): String {
            val p = AppState.getLanguageManager()

            if (button is EmergencyButton) {
                return p.lookupString("advanced_key_button_name_emergency")
            }

            // function keys F1..F12
            if ((keyCode >= KeyEvent.KEYCODE_F1) && (keyCode <= KeyEvent.KEYCODE_F12)) {
                // The F-key codes are consecutive, so KEYCODE_F5 gives 5 and the label F5.
                val code = (keyCode - KeyEvent.KEYCODE_F1) + 1
                return "F" + code
            }
            // game pad buttons 1..16
            if ((keyCode >= KeyEvent.KEYCODE_BUTTON_1) && (keyCode <= KeyEvent.KEYCODE_BUTTON_16)) {
                val s = p.lookupString("options_ptt_button_game_pad")
                // KEYCODE_BUTTON_3 gives 3, which replaces the %code% placeholder in the localized
                // text.
                val code = (keyCode - KeyEvent.KEYCODE_BUTTON_1) + 1
                return s.replace("%code%", code.toString(), false)
            }

            when (keyCode) {
                KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_FOCUS -> {
                    return p.lookupString("options_ptt_button_camera")
                }

                KeyEvent.KEYCODE_CALL -> {
                    return p.lookupString("options_ptt_button_call")
                }

                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    return p.lookupString("options_ptt_button_play")
                }

                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    return p.lookupString("options_ptt_button_pause")
                }

                KeyEvent.KEYCODE_VOLUME_UP -> {
                    return p.lookupString("options_ptt_button_volume_up")
                }

                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    return p.lookupString("options_ptt_button_volume_down")
                }

                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    return p.lookupString("options_ptt_button_play_pause")
                }

                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    return p.lookupString("options_ptt_button_next")
                }

                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    return p.lookupString("options_ptt_button_stop")
                }

                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    return p.lookupString("options_ptt_button_previous")
                }

                KeyEvent.KEYCODE_HEADSETHOOK -> {
                    // the ordinal of the button's type selects the hook variant
                    when (button.type.ordinal) {
                        10 -> {
                            return p.lookupString("options_ptt_button_headset_hook_standard")
                        }

                        11 -> {
                            return p.lookupString("options_ptt_button_headset_hook_specialized_1")
                        }

                        12 -> {
                            return p.lookupString("options_ptt_button_headset_hook_specialized_2")
                        }

                        else -> {}
                    }
                    // A hook whose type ordinal is not 10, 11 or 12 gets an empty label instead of
                    // the generic media name.
                    return ""
                }

                KeyEvent.KEYCODE_MUTE -> {
                    return p.lookupString("options_ptt_button_mute")
                }

                KeyEvent.KEYCODE_MEDIA_EJECT -> {
                    return p.lookupString("options_ptt_button_eject")
                }

                else -> {}
            }

            // fall back names
            if (KeyCodeButton.isMediaButton(keyCode)) {
                return p.lookupString("advanced_ptt_button_media")
            } else {
                return p.lookupString("advanced_ptt_button_hardware")
            }
        }
    }
}
