/*
 * Rx consumer that calls Svc.onTimerTick on the held service for each emitted value.
 */
package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

public final class SvcEventConsumer implements Consumer {

    public SvcEventConsumer(Svc service) {
        this.service = service;
    }

    @Override
    public final void accept(Object obj) {
        Svc service = this.service;
        // The cast throws ClassCastException if the stream emits anything other than an Integer.
        Integer minutesIncrement = (Integer) obj;
        Svc.onTimerTick(service);
    }

    public final Svc service;
}
