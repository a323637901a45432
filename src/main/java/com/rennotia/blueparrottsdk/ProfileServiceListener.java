/*
 * Handles the Bluetooth headset profile proxy on the BLE connection path. It uses the proxy only
 * to find the first connected headset device and store it in impl.device. It then rejects the
 * attempt if no device is found or if the name is on a fixed list logged as needing new firmware.
 * Otherwise it tries connectBle, setting state 3 on success, or setting state 4 and calling
 * startBleConnection on failure, and the proxy is closed on every path through onServiceConnected.
 */
package com.rennotia.blueparrottsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;

final class ProfileServiceListener implements BluetoothProfile.ServiceListener {

    final BPHeadsetImpl impl;

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        boolean found = false;
        // Reset first, so after a failed search impl.device is null rather than a device left from
        // an earlier attempt.
        impl.device = null;
        // A non-HEADSET profile or no connected devices leaves found false, and only the first
        // device is kept.
        for (BluetoothDevice connectedDevice : proxy.getConnectedDevices()) {
            if (profile == BluetoothProfile.HEADSET) {
                impl.setState(2);
                impl.device = connectedDevice;
                found = true;
                break;
            }
        }
        // Failure code 5 is reported through impl.handler after the connection state drops to 0.
        if (!found) {
            impl.setConnectionState(0);
            impl.handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
                        l.onConnectFailure(5);
                    }
                }
            });
        } else {

            ArrayList<String> brokenFirmwareDevices = new ArrayList();
            brokenFirmwareDevices.add("Vxi Redline");
            brokenFirmwareDevices.add("Redline");
            brokenFirmwareDevices.add("VXi B350-XT ver. 1.0");
            brokenFirmwareDevices.add("VXi B350-XT ver. X801p");
            brokenFirmwareDevices.add("VXi B350-XT ver. 2.0");
            brokenFirmwareDevices.add("VXi B350-XT ver. 2.1");
            brokenFirmwareDevices.add("VXi B350-XT ver. 2.2");
            brokenFirmwareDevices.add("B350v23");
            brokenFirmwareDevices.add("B350v24");
            brokenFirmwareDevices.add("B350v25");
            brokenFirmwareDevices.add("B350v26");
            brokenFirmwareDevices.add("B350v27");
            brokenFirmwareDevices.add("B350v28");
            brokenFirmwareDevices.add("B350v29");
            // Matching is by exact name with equals; a null name does not match, so such a device
            // goes on to the BLE attempt.
            if (brokenFirmwareDevices.contains(impl.device.getName())) {
                Log.d("com.rennotia.blueparrottsdk.BPHeadsetImpl", "Headset needs new firmware");
                impl.setConnectionState(0);
                impl.handler.post(new Runnable() {
                    @Override
                    public final void run() {

                        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
                            l.onConnectFailure(7);
                        }

                    }
                });
            } else {
                // The result of connectBle picks the state: true sets 3, while false sets 4 and
                // starts a separate BLE connection attempt.
                if (BPHeadsetImpl.connectBle(impl, impl.device)) {
                    impl.setState(3);
                } else {
                    impl.setState(4);
                    BPHeadsetImpl.startBleConnection(impl);
                }
            }

        }

        // Runs after every branch, since nothing in this method returns early; impl.device stays
        // set even though the proxy is closed.
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        impl.setConnectionState(0);
        impl.handler.post(new Runnable() {
            @Override
            public final void run() {

                for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
                    l.onConnectFailure(9);
                }

            }
        });
    }

    ProfileServiceListener(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
