/*
 * Passes each device array reported to this DeviceListener unchanged to the held
 * BluetoothController's writeAll, with no filtering.
 */
package com.seldezo.ui;

import app.bluetooth.BluetoothController;
import app.bluetooth.BluetoothDeviceInfo;
import app.chat.DeviceListener;

public final class ArrayCallbackForwarder implements DeviceListener {
    /**
     * Receives every array from onDevicesFound and is set once at construction.
     */
    public final BluetoothController target;

    public ArrayCallbackForwarder(BluetoothController bluetoothController) {
        this.target = bluetoothController;
    }

    @Override // app.chat.DeviceListener
    public final void onDevicesFound(BluetoothDeviceInfo[] bluetoothDeviceInfoArr) {
        BluetoothController bluetoothController = this.target;
        bluetoothController.writeAll(bluetoothDeviceInfoArr);
    }
}
