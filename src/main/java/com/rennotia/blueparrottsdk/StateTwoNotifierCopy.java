/*
 * Runnable with the same effect as StateTwoNotifier: it calls onConnectFailure(2) on each listener
 * of BPHeadsetImpl.
 */
package com.rennotia.blueparrottsdk;

final class StateTwoNotifierCopy implements Runnable {
    final BPHeadsetImpl impl;

    @Override
    public final void run() {

        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            l.onConnectFailure(2);
        }

    }

    StateTwoNotifierCopy(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
