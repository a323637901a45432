/*
 * Runnable with the same effect as StateOneNotifier: it calls onConnectProgress(1) on each
 * listener of BPHeadsetImpl.
 */
package com.rennotia.blueparrottsdk;

final class StateOneNotifierCopy implements Runnable {
    final BPHeadsetImpl impl;

    @Override
    public final void run() {

        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            l.onConnectProgress(1);
        }

    }

    StateOneNotifierCopy(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
