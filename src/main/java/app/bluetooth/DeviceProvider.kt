/*
 * Maps a connection state, a button binding and an optional BluetoothDevice or BluetoothDeviceInfo
 * to matching PttButton entries, or to null.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import app.buttons.ButtonBinding
import app.buttons.PttButton

interface DeviceProvider {
    fun getMatchingDevices(state: Int, button: ButtonBinding, bluetoothDevice: BluetoothDevice?, bluetoothLeDevice: BluetoothDeviceInfo?): List<PttButton>?
}
