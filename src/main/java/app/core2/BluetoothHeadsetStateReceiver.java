/*
 * Turns headset audio-state broadcasts into BleConnection.State values on the manager. It then
 * dispatches a StateChangingNotifier, carrying the state held before the change, to the manager's
 * listeners.
 */
package app.core2;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.BleConnection;

final class BluetoothHeadsetStateReceiver extends BroadcastReceiver {

    BluetoothHeadsetStateReceiver(BluetoothAudioManager manager) {
        this.manager = manager;
    }

    final BluetoothAudioManager manager;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED".equals(intent.getAction())) {
            return;
        }

        // Read before setState so the notifier gets the old value rather than the new one.
        BleConnection.State prevState = BluetoothAudioManager.getCurrentState(manager);
        // A missing extra is treated as audio disconnected.
        int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        BleConnection.State s;

        switch (state) {
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                s = BleConnection.State.DISCONNECTED;
                break;
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                s = BleConnection.State.CONNECTING;
                break;
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                s = BleConnection.State.CONNECTED;
                break;
            default:
                // Any value outside the three audio states maps to UNKNOWN rather than being
                // dropped.
                s = BleConnection.State.UNKNOWN;
                break;
        }

        BluetoothAudioManager.setState(manager, s);
        BluetoothAudioManager.dispatchListeners(manager, new StateChangingNotifier(manager, prevState));
    }
}
