/*
 * Turns a Bluetooth LE button bitmask into press and release events by comparing each known bit
 * with the same bit in deviceInfo.state. getMatchingDevices walks a fixed table of mask, kind and
 * index entries and emits a PressInfo only for the bits whose value differs between the two.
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

class BluetoothLeButtonMapper : DeviceProvider {
    override fun getMatchingDevices(
        buttons: Int,
        button: ButtonBinding,
        device: BluetoothDevice?,
        deviceInfo: BluetoothDeviceInfo?,
    ): List<PttButton> {
        // reports with bit 0x80 set produce no button events
        if (buttons and 0x80 != 0) {
            return emptyList()
        }
        val actions = ArrayList<PttButton>()
        // A null deviceInfo counts as every button released, so each set bit in the report becomes
        // a press.
        val state = deviceInfo?.state ?: 0
        for (b in BluetoothLeButtonMapper.buttons) {
            val match = ((buttons and b.mask) != 0)
            val isPressed = ((state and b.mask) != 0)
            // Only changes are emitted: buttons=0b101 with state=0b001 yields one PRESSED event,
            // for mask 4 (Ptt2, index 1).
            if (match != isPressed) {
                actions.add(PressInfo(button, if (match) ButtonState.PRESSED else ButtonState.RELEASED, b.subtyle, b.index, deviceInfo))
            }
        }
        return actions
    }

    companion object {
        private val buttons = arrayOf(
            BluetoothLeProfileButton(1, ButtonKind.Ptt1, 0),
            BluetoothLeProfileButton(2, ButtonKind.Sos, 2),
            BluetoothLeProfileButton(4, ButtonKind.Ptt2, 1),
            BluetoothLeProfileButton(8, ButtonKind.PreviousRecent, 0),
            BluetoothLeProfileButton(16, ButtonKind.NextRecent, 0),
        )
    }
}
