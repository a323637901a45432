/*
 * One stateless click handler is shared through a static instance. Each tap writes a car-mode log
 * line and asks the global UI manager to enter car mode.
 */
package com.seldezo.ui;

import android.view.View;

import app.core2.AppState;

import app.ui.AppGlobals;


public final class CarModeButtonListener implements View.OnClickListener {
    public static final CarModeButtonListener instance = new CarModeButtonListener();

    @Override
    public final void onClick(View view) {
        AppGlobals.getLogSink().info("(CAR MODE) Talk screen Car Mode button tapped");
        AppGlobals.getUiManager().enterCarMode();
    }

    /**
     * The constructor is private, so the static instance is the only object of this class.
     */
    private CarModeButtonListener() {}
}
