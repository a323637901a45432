/*
 * An RxJava consumer: each emitted value, which must be an Integer or the cast throws, makes the
 * bound main activity update its connection state.
 */
package com.seldezo.ui;

public final class MainActivityConsumer implements io.reactivex.rxjava3.functions.Consumer {
    public final MainActivity activity;

    public MainActivityConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object o) {
        MainActivity activity = this.activity;
        Integer value = (Integer) o;
        int code = MainActivity.REQUEST_CODE;
        activity.updateConnectionState();
    }
}
