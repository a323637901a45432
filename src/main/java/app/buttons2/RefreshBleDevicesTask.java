/*
 * A Runnable that, when run, hands the BLE controller a DeviceIdMatcher for the stored device id
 * as its filter and then logs the refresh. The filter change therefore happens on whichever thread
 * runs the task.
 */
package app.buttons2;

import app.bluetooth.BluetoothController;
import app.core2.AppState;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;

public final class RefreshBleDevicesTask implements Runnable {
    public final ButtonManager target;
    public final BluetoothController bleService;
    public final String deviceId;

    public RefreshBleDevicesTask(ButtonManager target, BluetoothController bleService, String deviceId) {
        this.target = target;
        this.bleService = bleService;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        ButtonManager target = this.target;
        BluetoothController bleService = this.bleService;
        String deviceId = this.deviceId;
        // Each run hands the controller a new matcher bound to this task's manager and id.
        bleService.setFilter(new DeviceIdMatcher(target, deviceId));
        ConfigAccess configAccess = AppState.getConfig();
        AppGlobals.getLogSink().info("(BUTTONS) Refreshed BLE devices");
    }
}
