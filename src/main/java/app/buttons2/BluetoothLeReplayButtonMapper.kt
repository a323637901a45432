/*
 * Uses the same bit-diffing as BluetoothLeButtonMapper, but with no 0x80 filter, bit 4 mapped to
 * Replay and Sos given index 1.
 */
package app.buttons2

import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothDeviceInfo
import app.bluetooth.DeviceProvider
import app.button.PressInfo
import app.buttons.ButtonBinding
import app.buttons.ButtonKind
import app.buttons.ButtonState
import app.buttons.PttButton

class BluetoothLeReplayButtonMapper : DeviceProvider {
    override fun getMatchingDevices(
        buttons: Int,
        button: ButtonBinding,
        device: BluetoothDevice?,
        deviceInfo: BluetoothDeviceInfo?,
    ): List<PttButton> {
        val actions = ArrayList<PttButton>()
        // With no deviceInfo, the stored state is 0, so every set bit reads as a new press.
        val state = deviceInfo?.state ?: 0
        for (b in BluetoothLeReplayButtonMapper.buttons) {
            val match = ((buttons and b.mask) != 0)
            val isPressed = ((state and b.mask) != 0)
            // For example, buttons=0b00010 with state=0b00011 gives one RELEASED event for mask 1
            // (Ptt1) and nothing for mask 2, which is unchanged.
            if (match != isPressed) {
                actions.add(PressInfo(button, if (match) ButtonState.PRESSED else ButtonState.RELEASED, b.subtyle, b.index, deviceInfo))
            }
        }
        return actions
    }

    companion object {
        private val buttons = arrayOf(
            BluetoothLeProfileButton(1, ButtonKind.Ptt1, 0),
            BluetoothLeProfileButton(2, ButtonKind.Sos, 1),
            BluetoothLeProfileButton(4, ButtonKind.Replay, 0),
            BluetoothLeProfileButton(8, ButtonKind.PreviousRecent, 0),
            BluetoothLeProfileButton(16, ButtonKind.NextRecent, 0),
        )
    }
}
