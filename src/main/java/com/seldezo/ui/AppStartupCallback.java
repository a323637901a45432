/*
 * Action that, when run, posts a ContextActionRunnable of kind 2 for the application onto the UI
 * runner rather than doing the work on the caller's thread.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.settings2.Action;

public final class AppStartupCallback implements Action {
    public final SeldezoBaseApplication app;

    public AppStartupCallback(SeldezoBaseApplication app) {
        this.app = app;
    }

    @Override
    public final void run() {
        SeldezoBaseApplication app = this.app;
        AppState.getUiRunner().post(new ContextActionRunnable(app, 2));
    }
}
