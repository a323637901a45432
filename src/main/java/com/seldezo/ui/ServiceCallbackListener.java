/*
 * When run, posts an ActionRunnable of kind 2 for the stored Svc to the app's UI runner instead of
 * running it on the caller's thread.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.settings2.Action;

import java.util.Objects;

public final class ServiceCallbackListener implements Action {
    public final Svc service;

    public ServiceCallbackListener(Svc svc) {
        this.service = svc;
    }

    @Override // app.settings2.Action
    public final void run() {
        Svc svc = this.service;
        // A null service throws NullPointerException here, not later when the posted runnable
        // runs.
        Objects.requireNonNull(svc);
        AppState.getUiRunner().post(new ActionRunnable(svc, 2));
    }
}
