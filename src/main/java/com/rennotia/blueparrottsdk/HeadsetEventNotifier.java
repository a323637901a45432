/*
 * Runnable that calls onHeadsetEvent on each listener registered with BPHeadsetImpl, passing no
 * event data in the call.
 */
package com.rennotia.blueparrottsdk;

final class HeadsetEventNotifier implements Runnable {
    final BPHeadsetImpl impl;

    @Override
    public final void run() {
        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            l.onHeadsetEvent();
        }
    }

    HeadsetEventNotifier(BPHeadsetImpl impl) {
        this.impl = impl;
    }
}
