/*
 * Wraps a BluetoothDevice so that permission-guarded reads and connection calls do not throw. Each
 * catches any Throwable and returns null instead, or DEVICE_TYPE_UNKNOWN for the type. Callers
 * must treat null as a failure, and can reach the raw device through getDevice for anything not
 * wrapped here.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.UUID

class BluetoothDeviceWrapper(private val device: BluetoothDevice) {

    val address: String
        get() = device.address

    val deviceClass: BluetoothClass?
        @SuppressLint("MissingPermission")
        get() {
            try {
                return device.bluetoothClass
            } catch (e: Throwable) {
                return null
            }
        }

    val name: String?
        @SuppressLint("MissingPermission")
        get() {
            try {
                return device.name
            } catch (e: Throwable) {
                return null
            }
        }

    /**
     * On failure this reports DEVICE_TYPE_UNKNOWN, so a failed read cannot be told apart from a
     * device whose type really is unknown.
     */
    val type: Int
        @SuppressLint("MissingPermission")
        get() {
            try {
                return device.type
            } catch (e: Throwable) {
                return BluetoothDevice.DEVICE_TYPE_UNKNOWN
            }
        }

    /**
     * Returns insecure RFCOMM socket.
     */
    @SuppressLint("MissingPermission")
    fun createInsecureSocket(uuid: UUID?): BluetoothSocket? {
        try {
            // A null uuid is passed on as is. If the platform throws for it, the result is null.
            return device.createInsecureRfcommSocketToServiceRecord(uuid)
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Wraps BluetoothDevice.connectGatt().
     */
    @SuppressLint("MissingPermission")
    fun connectGatt(context: Context?, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt? {
        try {
            return device.connectGatt(context, autoConnect, callback)
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Wraps BluetoothDevice.connectGatt() with TRANSPORT_LE.
     */
    @SuppressLint("MissingPermission", "NewApi")
    fun connectGattLe(context: Context?, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt? {
        // NewApi is suppressed, so nothing here checks the platform level before using the
        // overload that takes a transport. Any failure ends as null, as in the other methods.
        try {
            return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Returns original BluetoothDevice.
     */
    fun getDevice(): BluetoothDevice {
        return device
    }
}
