/*
 * On any broadcast it receives, reads the current call state from DeviceInfo2 and passes it to
 * Svc.onCallStateChanged. The intent's contents are not examined.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core2.DeviceInfo2;

final class ServiceStateReceiver extends BroadcastReceiver {
    final Svc service;

    ServiceStateReceiver(Svc service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Svc.onCallStateChanged(service, DeviceInfo2.getCallState());
    }
}
