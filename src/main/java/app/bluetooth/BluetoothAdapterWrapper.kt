/*
 * Reads the adapter's bonded devices and turns any Throwable, such as a missing permission, into
 * null. This lets callers tell a failure apart from an empty set.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

class BluetoothAdapterWrapper(private val adapter: BluetoothAdapter) {

    /**
     * Returns bonded devices.
     */
    @SuppressLint("MissingPermission")
    fun bondedDevices(): Set<BluetoothDevice>? {
        try {
            return adapter.bondedDevices
        } catch (e: Throwable) {
            return null
        }
    }
}
