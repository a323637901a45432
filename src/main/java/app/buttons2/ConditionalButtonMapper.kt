/*
 * Device provider that never returns buttons. States 0 and 1 give an empty list when AppServices
 * has a cache and null when it has none, and every other state gives an empty list.
 */
package app.buttons2

import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothDeviceInfo
import app.bluetooth.DeviceProvider
import app.buttons.ButtonBinding
import app.buttons.PttButton
import app.chat.AppServices

class ConditionalButtonMapper: DeviceProvider {
    override fun getMatchingDevices(
        buttonState: Int,
        buttonSubject: ButtonBinding,
        device: BluetoothDevice?,
        info: BluetoothDeviceInfo?
    ): List<PttButton>? {
        if (buttonState == 0 || buttonState == 1) {
            return if (AppServices.getCache() != null) {
                emptyList()
            } else {
                null
            }
        } else {
            return emptyList()
        }
    }
}
