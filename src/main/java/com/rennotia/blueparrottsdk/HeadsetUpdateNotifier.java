/*
 * Runnable that calls onHeadsetUpdate on each listener registered with BPHeadsetImpl, with no
 * arguments.
 */
package com.rennotia.blueparrottsdk;

final class HeadsetUpdateNotifier implements Runnable {
    final BPHeadsetImpl impl;

    @Override
    public final void run() {
        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            l.onHeadsetUpdate();
        }
    }

    HeadsetUpdateNotifier(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
