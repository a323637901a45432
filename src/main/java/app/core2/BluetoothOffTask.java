/*
 * Posted when the adapter reports off. It logs the event, disconnects the manager's headset, then
 * calls notifyOnMainThread with false.
 */
package app.core2;

import app.ui.AppGlobals;

public final class BluetoothOffTask implements Runnable {

    public BluetoothOffTask(BluetoothStateReceiver receiver) {
        this.receiver = receiver;
    }

    public final BluetoothStateReceiver receiver;

    @Override
    public final void run() {
        BluetoothStateReceiver r = receiver;
        AppGlobals.getLogSink().info("(AUDIO) Bluetooth off");
        r.manager.disconnectHeadset();
        r.manager.notifyOnMainThread(false);
    }
}
