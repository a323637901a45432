/*
 * Posted when the adapter reports on. It logs the event, disconnects the manager's headset first,
 * then asks it to check SCO availability with false.
 */
package app.core2;

import app.ui.AppGlobals;

public final class BluetoothOnTask implements Runnable {

    public BluetoothOnTask(BluetoothStateReceiver receiver) {
        this.receiver = receiver;
    }

    public final BluetoothStateReceiver receiver;

    @Override
    public final void run() {
        BluetoothStateReceiver r = receiver;
        AppGlobals.getLogSink().info("(AUDIO) Bluetooth on");

        r.manager.disconnectHeadset();
        r.manager.checkScoAvailable(false);
    }
}
