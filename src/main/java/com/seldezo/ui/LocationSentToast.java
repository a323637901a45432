/*
 * Singleton Runnable that shows the localized location-sent toast. Use INSTANCE, because the
 * constructor is private.
 */
package com.seldezo.ui;

import app.core2.AppState;

public final class LocationSentToast implements Runnable {
    private LocationSentToast() {}

    @Override
    public final void run() {
        Svc.showToast(AppState.getLanguageManager().lookupString("toast_location_sent"), null);
    }

    public static final LocationSentToast INSTANCE = new LocationSentToast();
}
