/*
 * An RxJava consumer: each emitted value, which must be an Event or the cast throws, makes the
 * bound main activity refresh its UI.
 */
package com.seldezo.ui;

import events.Event;

public final class MainStateConsumer implements io.reactivex.rxjava3.functions.Consumer {
    public final MainActivity activity;

    public MainStateConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object o) {
        MainActivity activity = this.activity;
        Event event = (Event) o;
        int code = MainActivity.REQUEST_CODE;
        activity.refreshUi();
    }
}
