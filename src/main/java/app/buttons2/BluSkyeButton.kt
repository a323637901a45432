/*
 * Bluetooth serial button for the device names in DEVICE_NAMES. Text commands from the device are
 * sorted into press or release by list lookup, and keyCodeFor turns their prefix into a key code.
 * Capability answers are fixed, except mode 4 and event 5, which depend on modelVariant and so on
 * the button's name.
 */
package app.buttons2

import android.view.KeyEvent
import androidx.annotation.CallSuper
import app.buttons.TalkMode
import app.util2.ListUtils

class BluSkyeButton(id: String, name: String, mode: TalkMode, handleInBackground: Boolean) :
    BluetoothButton(id, name, mode, handleInBackground) {
    companion object {
        val deviceNames: Array<String>
            get() = DEVICE_NAMES

        /**
         * Read through deviceNames by BluetoothButton.create; a button becomes this type only when
         * its name equals one entry.
         */
        private val DEVICE_NAMES = arrayOf(
            "Stone Mountain BluSkye PTT",
            "BluSkye BT"
        )

        private val PRESS_COMMANDS = arrayOf(
            "+PTT=P",
            "+PTTB1=P",
            "+PTTB2=P",
            "+SOS=P",
            "AT+PTTS=P",
            "+PTTS=P"
        )

        private val RELEASE_COMMANDS = arrayOf(
            "+PTT=R",
            "+PTTB1=R",
            "+PTTB2=R",
            "+SOS=R",
            "AT+PTTS=R",
            "+PTTS=R"
        )

        @JvmStatic
        fun isPressCommand(command: String): Boolean {
            // Any non-negative index from ListUtils.indexOfString counts as a press; releases go
            // through a different lookup below.
            return ListUtils.indexOfString(PRESS_COMMANDS, command) >= 0
        }

        @JvmStatic
        fun isReleaseCommand(command: String): Boolean {
            // Uses indexOfMatching with StringMatchFunction, a contains test, instead of the press
            // lookup; any non-negative index counts as a release.
            return ListUtils.indexOfMatching(RELEASE_COMMANDS, command, StringMatchFunction) >= 0
        }
    }

    override fun getLevel(): Int = 2

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is BluSkyeButton && super.equals(other)
    }

    override fun isSpecialItem(): Boolean {
        return true
    }

    override fun getRank(extId: Int): Int {
        return when (extId) {
            2 -> 1
            0 -> 0
            else -> -1
        }
    }

    /**
     * Only the prefix is checked, so press and release of one button give the same code: "+PTTS=P"
     * and "+PTTS=R" both return 3. Variant 1 has no B1 or B2 mapping, so "+PTTB1=P" there ends as
     * KEYCODE_UNKNOWN.
     */
    override fun keyCodeFor(key: String?): Int {
        if (key == null) {
            return -1
        } else if (modelVariant == 2) {
            if (key.startsWith("+PTTB1=")) {
                return 4
            }
            if (key.startsWith("+PTTB2=")) {
                return 5
            }
            if (key.startsWith("+PTTS=")) {
                return 3
            }
            if (key.startsWith("+PTTE=") || key.startsWith("+SOS=")) {
                return 2
            }
        } else {
            if (key.startsWith("+PTTS=")) {
                return 3
            }
            if (key.startsWith("+PTTE=") || key.startsWith("+SOS=")) {
                return 2
            }
        }
        return KeyEvent.KEYCODE_UNKNOWN
    }

    override fun supportsOption(option: Int): Boolean {
        return option == 2
    }

    override fun supportsFlag(flag: Int): Boolean {
        return flag == 1
    }

    override fun supportsMode(mode: Int): Boolean {
        return modelVariant == 2 &&
                mode == 4
    }

    override fun supportsCommand(command: Int): Boolean {
        return command == 3
    }

    override fun supportsEvent(event: Int): Boolean {
        return modelVariant == 2 &&
                event == 5
    }

    // The "BluSkye BT" model has extra buttons compared to the other models
    private val modelVariant: Int
        get() {
            // Recomputed from name on each read, so keyCodeFor, supportsMode and supportsEvent all
            // follow the current name.
            return when (name) {
                "BluSkye BT" -> 2
                else -> 1
            }
        }
}
