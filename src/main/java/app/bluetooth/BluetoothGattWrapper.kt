/*
 * Wraps a BluetoothGatt connection so that each call swallows any Throwable. close and disconnect
 * return quietly, and the boolean calls return false. A false result therefore covers both a
 * request the platform refused and one that threw, and callers cannot tell which happened.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

class BluetoothGattWrapper(val gatt: BluetoothGatt) {

    /**
     * See BluetoothGatt.close().
     */
    @SuppressLint("MissingPermission")
    fun close() {
        // An exception is dropped, so a failed close leaves no trace for the caller.
        try {
            return gatt.close()
        } catch (e: Throwable) {
            return
        }
    }

    /**
     * See BluetoothGatt.disconnect().
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        try {
            gatt.disconnect()
        } catch (e: Throwable) {
            return
        }
    }

    /**
     * See BluetoothGatt.readCharacteristic().
     */
    @SuppressLint("MissingPermission")
    fun readCharacteristic(bluetoothGattCharacteristic: BluetoothGattCharacteristic): Boolean {
        try {
            // True means only that the read was started. The value arrives later through the
            // connection's BluetoothGattCallback.
            return gatt.readCharacteristic(bluetoothGattCharacteristic)
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * See BluetoothGatt.readRemoteRssi().
     */
    @SuppressLint("MissingPermission")
    fun readRemoteRssi(): Boolean {
        try {
            return gatt.readRemoteRssi()
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * See BluetoothGatt.setCharacteristicNotification().
     */
    @SuppressLint("MissingPermission")
    fun setCharacteristicNotification(bluetoothGattCharacteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        try {
            return gatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled)
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * See BluetoothGatt.writeCharacteristic().
     */
    @SuppressLint("MissingPermission")
    fun writeCharacteristic(bluetoothGattCharacteristic: BluetoothGattCharacteristic): Boolean {
        try {
            return gatt.writeCharacteristic(bluetoothGattCharacteristic)
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * See BluetoothGatt.writeDescriptor().
     */
    @SuppressLint("MissingPermission")
    fun writeDescriptor(descriptor: BluetoothGattDescriptor?): Boolean {
        try {
            // A null descriptor is handed to the platform unchanged, and any resulting exception
            // becomes false.
            return gatt.writeDescriptor(descriptor)
        } catch (e: Throwable) {
            return false
        }
    }
}
