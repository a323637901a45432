/*
 * Turns a headset button bitmask into press and release events. It compares each mapping's mask
 * bit in the new state against the previously stored state and adds one event per changed bit, in
 * mapping order.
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

class HeadsetButtonMapper: DeviceProvider {
    override fun getMatchingDevices(
        buttonState: Int,
        buttonSubject: ButtonBinding,
        device: BluetoothDevice?,
        info: BluetoothDeviceInfo?
    ): List<PttButton> {
        val ret = ArrayList<PttButton>()
        // With no device info the previous state is 0, so every set bit reports PRESSED. For
        // example, previous 0x3 and new 0x6 give RELEASED for bit 0x1 and PRESSED for 0x4, while
        // 0x2 adds nothing.
        val previousState = info?.state ?: 0
        HeadsetButtonMapper.mappings.forEach {
            val thisBit = (it.mask and buttonState)
            val lastBit = (it.mask and previousState)
            if (thisBit != lastBit) {
                ret.add(PressInfo(buttonSubject, if (thisBit != 0) ButtonState.PRESSED else ButtonState.RELEASED, it.subtyle, it.index, info))
            }
        }
        return ret
    }

    companion object {
        private val mappings = arrayOf(
            BluetoothLeProfileButton(0x1, ButtonKind.Ptt1, 0),
            BluetoothLeProfileButton(0x2, ButtonKind.Ptt2, 1),
            BluetoothLeProfileButton(0x4, ButtonKind.Sos, 2),
            BluetoothLeProfileButton(0x8, ButtonKind.PreviousRecent, 0),
            BluetoothLeProfileButton(0x10, ButtonKind.NextRecent, 0))
    }
}
