/*
 * Callback that receives an array of BluetoothDeviceInfo entries for found devices.
 */
package app.chat

import app.bluetooth.BluetoothDeviceInfo

interface DeviceListener {
    fun onDevicesFound(deviceList: Array<BluetoothDeviceInfo>)
}
