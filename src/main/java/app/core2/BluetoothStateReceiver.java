/*
 * Listens for adapter on/off, device link connect and disconnect, and A2DP connection changes.
 * Adapter and device events are posted as tasks through the application instance. Each task holds
 * this receiver so it reaches the shared BluetoothAudioManager. A2DP changes are handled directly
 * in onReceive.
 */
package app.core2;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.ui.SeldezoBaseApplication;

import app.ui.AppGlobals;

final class BluetoothStateReceiver extends BroadcastReceiver {

    BluetoothStateReceiver(BluetoothAudioManager manager) {
        this.manager = manager;
    }

    final BluetoothAudioManager manager;

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Only STATE_ON and STATE_OFF act; transitional states and the ERROR default fall
            // through with no task.
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    SeldezoBaseApplication.getInstance().post(new BluetoothOnTask(this));
                    break;
                case BluetoothAdapter.STATE_OFF:
                    SeldezoBaseApplication.getInstance().post(new BluetoothOffTask(this));
                    break;
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            Object device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing or wrong-typed extra ends handling, which is what lets the posted tasks
            // cast the device without checking.
            if (!(device instanceof BluetoothDevice)) {
                return;
            }

            AppGlobals.getLogSink().info("(AUDIO) Bluetooth device available " + device);

            // Posted with zero delay, so the manager is called from the application's queue rather
            // than inline here.
            SeldezoBaseApplication.getInstance().postDelayed(new BluetoothDeviceAddedTask(this, device), 0);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            Object device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!(device instanceof BluetoothDevice)) {
                return;
            }

            AppGlobals.getLogSink().info("(AUDIO) Bluetooth device unavailable " + device);

            SeldezoBaseApplication.getInstance().postDelayed(new BluetoothDeviceRemovedTask(this, device), 0);
        } else {
            // Acts only while the manager has a headset: it is marked ready and the A2DP profile
            // is checked. Otherwise the broadcast is ignored.
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) &&
                    BluetoothAudioManager.getHeadset(manager) != null) {
                BluetoothAudioManager.setReady(manager, true);
                manager.checkA2dpProfile();
            }
        }
    }
}
