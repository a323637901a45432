/*
 * Lazily builds one shared BPHeadsetImpl from the first caller's context. Creation happens under
 * the BPHeadsetImpl class lock, so concurrent first calls still create only one instance, and
 * contexts passed on later calls are ignored.
 */
package com.rennotia.blueparrottsdk;

import android.content.Context;

public final class BPHeadsetProvider {

    public static final BPHeadsetApi.BPHeadset getInstance(Context context) {
        BPHeadsetApi.InternalHeadset headset;
        synchronized (BPHeadsetImpl.class) {
            if (BPHeadsetImpl.instance == null) {
                BPHeadsetImpl.instance = new BPHeadsetImpl(context);
            }
            headset = BPHeadsetImpl.instance;
        }

        return headset;
    }
}
