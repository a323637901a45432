/*
 * Runnable that calls onConnect on each listener in the BPHeadsetImpl listener collection, logging
 * a debug line before each call.
 */
package com.rennotia.blueparrottsdk;

import android.util.Log;

final class ConnectedNotifier implements Runnable {
    final BPHeadsetImpl impl;

    @Override
    public final void run() {
        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            Log.d("com.rennotia.blueparrottsdk.BPHeadsetImpl",
                    "BLE_OPERATION_CONNECTED calling l.onConnect"
            );
            l.onConnect();
        }
    }

    ConnectedNotifier(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
