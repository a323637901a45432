/*
 * Lets one object serve as either a Callback or an ItemCounter, depending on what target holds. As
 * a Callback it turns each Bluetooth device into a DeviceInfo with its name and address. As an
 * ItemCounter it passes each message to DefaultHistoryLoader.filterMessage.
 */
package app.history2;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.BluetoothDeviceWrapper;
import app.bluetooth.DeviceInfo;
import app.history3.Message2;
import app.util2.Callback;

import java.util.Set;

public final class DeviceCollector implements ItemCounter, Callback {
    public final Object target;

    public DeviceCollector(Object target) {
        this.target = target;
    }

    @Override
    public final void accept(Object device) {
        // Target must be a Set here and a DefaultHistoryLoader in countItems; any other kind makes
        // the cast throw ClassCastException.
        Set devices = (Set) this.target;
        BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(((BluetoothDevice) device));
        devices.add(new DeviceInfo(wrapper.getName(), wrapper.getAddress()));
    }

    @Override
    public final int countItems(Message2 item) {
        return DefaultHistoryLoader.filterMessage((DefaultHistoryLoader) this.target, item);
    }
}
