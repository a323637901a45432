/*
 * Posted by BluetoothStateReceiver when a device link connects. It calls the manager's
 * onHeadsetChanged with true and the device's address.
 */
package app.core2;

import android.bluetooth.BluetoothDevice;

public final class BluetoothDeviceAddedTask implements Runnable {

    public BluetoothDeviceAddedTask(BluetoothStateReceiver receiver, Object device) {
        this.receiver = receiver;
        this.device = device;
    }

    public final BluetoothStateReceiver receiver;
    public final Object device;

    @Override
    public final void run() {
        BluetoothStateReceiver r = receiver;
        // The cast relies on the receiver having checked the extra is a BluetoothDevice before
        // posting.
        r.manager.onHeadsetChanged(true, ((BluetoothDevice) device).getAddress());
    }
}
