/*
 * Runnable that reports onConnectFailure with code 2 to each listener registered with
 * BPHeadsetImpl.
 */
package com.rennotia.blueparrottsdk;

final class StateTwoNotifier implements Runnable {
    final BPHeadsetImpl impl;

    @Override
    public final void run() {
        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            l.onConnectFailure(2);
        }
    }

    StateTwoNotifier(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
