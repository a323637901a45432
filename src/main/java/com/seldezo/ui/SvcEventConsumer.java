package com.seldezo.ui;

import functions.Consumer2;

public final class SvcEventConsumer implements Consumer2 {

    public SvcEventConsumer(Svc service) {
        this.service = service;
    }

    @Override
    public final void accept(Object obj) {
        Svc service = this.service;
        Integer minutesIncrement = (Integer) obj;
        // Each tick is forwarded to the service; a non-Integer payload throws ClassCastException.
        Svc.onTimerTick(service);
    }

    public final Svc service;
}
