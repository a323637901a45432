/*
 * Bluetooth controls on top of ConnectionState: starting and stopping scans, connecting and
 * removing devices, checking GATT ownership and connection, disconnect, close, clear and receiver
 * registration.
 */
package app.chat

interface BluetoothController : app.buttons.ConnectionState {
    fun startScanning()

    fun stopScanning()

    fun isGattOwned(gatt: android.bluetooth.BluetoothGatt): Boolean

    fun connectDevice(result: android.bluetooth.BluetoothDevice)

    fun removeDevice(result: android.bluetooth.BluetoothDevice)

    fun isConnected2(device: android.bluetooth.BluetoothDevice): Boolean

    fun disconnect()

    fun close()

    fun clear()

    fun registerReceiver(receiver: android.content.BroadcastReceiver)
}
