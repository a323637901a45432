/*
 * An Action whose run does no work inline; it posts a task built from the held Svc onto AppState's
 * UI runner.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.settings2.Action;

public final class ServiceStartListener implements Action {
    public final Svc service;

    public ServiceStartListener(Svc service) {
        this.service = service;
    }

    @Override
    public final void run() {
        AppState.getUiRunner().post(new com.google.firebase.messaging.n_2(this.service, 3));
    }
}
