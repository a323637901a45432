/*
 * Wraps BluetoothManager GATT-profile queries so that any thrown error, such as a missing
 * Bluetooth permission, gives a safe default instead of propagating.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile

class BluetoothManagerWrapper(private val manager: BluetoothManager) {
    @SuppressLint("MissingPermission")
    fun getConnectedDevices(): List<BluetoothDevice> {
        // A failing query yields an empty list, and a failing state lookup yields
        // STATE_DISCONNECTED.
        return try { manager.getConnectedDevices(BluetoothProfile.GATT) } catch (_: Throwable) { listOf() }
    }

    @SuppressLint("MissingPermission")
    fun getConnectionState(device: BluetoothDevice): Int {
        return try { manager.getConnectionState(device, BluetoothProfile.GATT) } catch (_: Throwable) { BluetoothProfile.STATE_DISCONNECTED }
    }
}
