/*
 * Device provider that returns null for every button state, binding, device and info, so it never
 * yields any button.
 */
package app.buttons2

import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothDeviceInfo
import app.bluetooth.DeviceProvider
import app.buttons.ButtonBinding
import app.buttons.PttButton

class BluetoothNoopButtonMapper: DeviceProvider {
    override fun getMatchingDevices(
        buttonState: Int,
        buttonSubject: ButtonBinding,
        device: BluetoothDevice?,
        info: BluetoothDeviceInfo?
    ): List<PttButton>? {
        return null
    }
}
