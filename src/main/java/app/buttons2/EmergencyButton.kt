/*
 * Wraps a HardwareButton in a subclass that copies its id, name, mode and background flag, reports
 * the Emergency origin, counts as active and special, and supports only option 0 and flag 0. The
 * factory decides: wrap returns null unless it gets a HardwareButton and a channel without
 * isFlag2, then defers to shouldWrap.
 */
package app.buttons2

import android.os.Build
import androidx.annotation.CallSuper
import app.buttons.ButtonHandler
import app.buttons.ButtonOrigin
import app.channel.Channel2
import app.chat.ContactBase

class EmergencyButton(val hardwareButton: HardwareButton) : HardwareButton(
    hardwareButton.id,
    hardwareButton.name,
    hardwareButton.mode,
    hardwareButton.isHandleInBackground
) {
    /** The button this one wraps while the emergency channel exists. */
    fun getOriginal(): HardwareButton = hardwareButton

    override fun isActiveButton(): Boolean {
        return true
    }

    override fun supportsOption(option: Int): Boolean {
        return option == 0
    }

    override fun supportsFlag(flag: Int): Boolean {
        return flag == 0
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is EmergencyButton && super.equals(other)
    }

    override fun isSpecialItem(): Boolean {
        return true
    }

    override val type: ButtonOrigin
        get() = type2

    private val type2 = ButtonOrigin.Emergency

    companion object FACTORY {
        @JvmStatic
        fun shouldWrap(button: HardwareButton?, handler: ButtonHandler?): Boolean {
            // Precedence matters: a button marked emergency always wraps, and once a handler is
            // given its isKeyHandled answer is final, so the device-specific key checks below
            // apply only with no handler.
            if (button == null) {
                return false
            } else if (button.getIsEmergency()) {
                return true
            } else if (handler != null) {
                return handler.isKeyHandled(button.keyCode)
            }
            // Device-specific emergency keys
            return DeviceKeyUtils.isKyoceraDevice() && button.keyCode == DeviceKeyUtils.getCameraKeyCode() ||
                    button.keyCode == 5002 ||
                    DeviceCheck.isS700A() && button.keyCode == 5001 ||
                    Build.BRAND == "Inrico" && button.keyCode == 231 ||
                    SamsungHardKeys.isSosButton(button)
        }

        @JvmStatic
        fun wrap(button: ContactBase?, channel: Channel2?, handler: ButtonHandler?): EmergencyButton? {
            // A channel flagged isFlag2 never gets a wrapper, whatever the button.
            if (button !is HardwareButton || channel == null || channel.isFlag2) {
                return null
            }
            return if (shouldWrap(button, handler)) {
                EmergencyButton(button)
            } else {
                null
            }
        }
    }
}
