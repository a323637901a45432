/*
 * Bridges sync events to the service: each progress tick refreshes the service's state, ignoring
 * its value, while completion notifies SyncNotifier with this listener and the completion value.
 */
package com.seldezo.ui;

import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class ServiceEventListener implements SyncController.ProgressListener {
    public final Svc service;

    public ServiceEventListener(Svc svc) {
        this.service = svc;
    }

    @Override
    public final void onProgress(long j) {
        Svc.refreshState(this.service);
    }

    @Override
    public final void onComplete(long j) {
        SyncNotifier.notifyChanged(this, j);
    }
}
