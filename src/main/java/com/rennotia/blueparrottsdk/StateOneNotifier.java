/*
 * Runnable that reports connection progress step 1 to each listener registered with BPHeadsetImpl.
 */
package com.rennotia.blueparrottsdk;

final class StateOneNotifier implements Runnable {
    final BPHeadsetImpl impl;

    @Override
    public final void run() {

        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            l.onConnectProgress(1);
        }

    }

    StateOneNotifier(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
