package com.seldezo.ui;

import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class ApplicationEventListener implements SyncController.ProgressListener {
    public final SeldezoBaseApplication application;

    public ApplicationEventListener(SeldezoBaseApplication application) {
        this.application = application;
    }

    @Override
    public final void onProgress(long p) {
        // Progress values go straight to the application.
        SeldezoBaseApplication.onSyncProgress(application, p);
    }

    @Override
    public final void onComplete(long p) {
        // Completion goes to SyncNotifier with this listener as the source.
        SyncNotifier.notifyChanged(this, p);
    }
}
