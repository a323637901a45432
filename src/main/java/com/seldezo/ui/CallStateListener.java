/*
 * Relays each telephony call-state change to Svc.onCallStateChanged for the bound service; the
 * phone number is dropped.
 */
package com.seldezo.ui;

import android.telephony.PhoneStateListener;

final class CallStateListener extends PhoneStateListener {
    final Svc service;

    CallStateListener(Svc service) {
        super();
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state, String number) {
        Svc.onCallStateChanged(service, state);
    }
}
