/*
 * Passes each configuration result flag straight to SeldezoBaseApplication.setFlag for the
 * application it was built with.
 */
package com.seldezo.ui;

import app.core2.ConfigCallback;

public final class SettingsChangeListener implements ConfigCallback {
    public final SeldezoBaseApplication application;

    public SettingsChangeListener(SeldezoBaseApplication seldezoBaseApplication) {
        this.application = seldezoBaseApplication;
    }

    @Override
    public final void onResult(boolean value) {
        SeldezoBaseApplication.setFlag(application, value);
    }
}
