/*
 * Holds at most one GATT connection to a single Bluetooth device and opens it through the device
 * and GATT wrapper classes. connect keeps the open handle only when the auto-connect mode is
 * unchanged; otherwise it disconnects first and opens a new one. The state and retry counter are
 * plain values that callers set. Two connections count as equal when their devices share an
 * address.
 */
package app.core2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import app.bluetooth.BluetoothDeviceWrapper
import app.bluetooth.BluetoothGattWrapper
import app.ui.AppGlobals

class BleConnection(context: Context, private val callback: BluetoothGattCallback, private val device: BluetoothDevice) {

    private var gatt: BluetoothGatt? = null

    private var state = 0

    private val context = context.applicationContext

    private var autoConnect = false

    private var retryCount = 0

    /**
     * Returns the handle already held if the mode matches; for example, a connection made with
     * auto false and then asked for auto true is closed and reopened with auto true.
     */
    fun connect(auto: Boolean): BluetoothGatt? {
        val g = gatt
        if (g != null && auto == autoConnect) {
            return g
        }
        disconnect()
        autoConnect = auto
        val device_ = BluetoothDeviceWrapper(device)
        AppGlobals.logSink.warn("(BLE) Connecting to " + device.address + " (" + device_.name + ") auto connect: " + auto)
        // On API level M and above this calls the wrapper's connectGattLe; older releases call
        // connectGatt.
        gatt = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            device_.connectGattLe(context, auto, this.callback)
        } else {
            device_.connectGatt(context, auto, this.callback)
        }
        return gatt
    }

    /**
     * Calls disconnect before close on the handle, then clears the field even when it was empty,
     * so the next connect opens a new handle.
     */
    fun disconnect() {
        val g = gatt
        if (g != null) {
            val gatt_ = BluetoothGattWrapper(g)
            gatt_.disconnect()
            gatt_.close()

            val device_ = BluetoothDeviceWrapper(device)
            AppGlobals.logSink.warn("(BLE) Disconnecting from ${device_.address} (${device_.name})")
        }
        gatt = null
    }

    fun getDevice(): BluetoothDevice = this.device

    fun getGatt(): BluetoothGatt? = gatt

    fun getState() = state

    /**
     * Returns the count after the increment, so the first call after a reset returns 1.
     */
    fun incrementRetryCount() = ++retryCount

    fun resetRetryCount() {
        retryCount = 0
    }

    fun setState(value: Int) {
        this.state = value
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        return (other as? BleConnection)?.device?.address == device.address
    }

}
