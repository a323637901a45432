/*
 * Handles the Bluetooth headset profile proxy on the classic connection path. On connect it picks
 * the first connected device and rejects the attempt if none is found or if the device name is on
 * a fixed list logged as needing new firmware. Otherwise it keeps the proxy in impl.headset,
 * starts a classic session and sends a vendor-specific init code. Each failure in
 * onServiceConnected resets the connection state to 0, closes the proxy and posts onConnectFailure
 * with a code to every listener through impl.handler.
 */
package com.rennotia.blueparrottsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;

final class HeadsetServiceListener implements android.bluetooth.BluetoothProfile.ServiceListener {
    final BPHeadsetImpl impl;

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        boolean found = false;
        // Cleared first so that a failed attempt leaves no stale proxy from an earlier connection.
        impl.headset = null;
        // The profile check sits inside the loop, so for any profile other than HEADSET, or for an
        // empty device list, found stays false; otherwise only the first device is taken.
        for (BluetoothDevice connectedDevice : proxy.getConnectedDevices()) {
            if (profile == BluetoothProfile.HEADSET) {
                impl.setState(2);
                impl.device = connectedDevice;
                impl.headset = (BluetoothHeadset) proxy;
                found = true;
                break;
            }
        }
        if (!found) {
            // The proxy is closed only on failure paths; on success it stays open because
            // impl.headset keeps using it.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
            impl.setConnectionState(0);
            // Listener callbacks are posted to impl.handler rather than run here, so they execute
            // on that handler's thread after this method returns.
            impl.handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
                        l.onConnectFailure(5);
                    }
                }
            });
            return;
        }
        // Rebuilt on every connection; ArrayList.contains compares with equals, so a null device
        // name simply does not match.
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

        if (brokenFirmwareDevices.contains(impl.device.getName())) {
            Log.d("com.rennotia.blueparrottsdk.BPHeadsetImpl", "Headset needs new firmware");
            // Clears the stored proxy before closing it, so no later call uses a closed proxy.
            impl.headset = null;
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
            impl.setConnectionState(0);
            impl.handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
                        l.onConnectFailure(7);
                    }
                }
            });
            return;
        }
        Log.d("com.rennotia.blueparrottsdk.BPHeadsetImpl", "About to connect using classic");
        // Order matters: state 8 and the classic preparation happen before the session starts, and
        // impl.headset must already hold the proxy for the init send below.
        impl.setState(8);
        BPHeadsetImpl.prepareClassic(impl);
        impl.startClassicSession();
        // The boolean result of sendVendorSpecificResultCode is only logged; a false result
        // neither changes state nor notifies listeners.
        Log.d("com.rennotia.blueparrottsdk.BPHeadsetImpl",
                "VSP init Sent = "
                + impl.headset.sendVendorSpecificResultCode(impl.device, "+ANDROID", "BP,INIT"));
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        // Unlike the failures in onServiceConnected, this path neither touches impl.headset nor
        // closes a proxy; it only resets state and reports code 9.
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

    HeadsetServiceListener(BPHeadsetImpl headSet) {
        impl = headSet;
    }
}
