/*
 * On each broadcast, it tells the application whether the service started within the last five
 * seconds, then resets the service's stored start time.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;


final class WakeStateReceiver extends BroadcastReceiver {
    final Svc serviceReference;

    WakeStateReceiver(Svc svc) {
        this.serviceReference = svc;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SeldezoBaseApplication seldezo = SeldezoBaseApplication.getInstance();
        boolean recentStart;
        // A start time of zero means none is recorded. For example, a start at 10000 ms and a
        // broadcast at 14000 ms give 4000 ≤ 5000, so the result is true.
        if (Svc.getStartTime(serviceReference) != 0L) {
            // started no more than five seconds ago
            recentStart = SystemClock.elapsedRealtime() - Svc.getStartTime(serviceReference) <= 5000L;
        } else {
            recentStart = false;
        }
        seldezo.setWakeState(recentStart);
        Svc.resetStartTime(serviceReference);
    }
}
