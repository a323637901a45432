/*
 * Turns each emitted connectivity flag into a main-screen update: true hides the badge with
 * setBadgeVisible(false, false), and false calls updateSideButtons.
 */
package com.seldezo.ui;

import java.util.Objects;

import io.reactivex.rxjava3.functions.Consumer;

public final class ConnectionStateListener implements Consumer {
    public final MainActivity activity;

    public ConnectionStateListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object value) {
        MainActivity activity = this.activity;
        // Values must be Boolean; any other type throws ClassCastException, and null fails on
        // unboxing.
        Boolean isNetworkConnected = (Boolean) value;
        int invalidIndex = MainActivity.INVALID_INDEX;
        Objects.requireNonNull(activity);
        if (isNetworkConnected.booleanValue()) {
            activity.setBadgeVisible(false, false);
        } else {
            activity.updateSideButtons();
        }
    }
}
