/*
 * Receives sync progress callbacks from SyncController and routes them: progress ticks go to the
 * application's static onSyncProgress handler, while completion goes to SyncNotifier.notifyChanged
 * instead.
 */
package com.seldezo.ui;

import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class ApplicationEventListener implements SyncController.ProgressListener {
    public final SeldezoBaseApplication application;

    public ApplicationEventListener(SeldezoBaseApplication application) {
        this.application = application;
    }

    @Override
    public final void onProgress(long generation) {
        SeldezoBaseApplication.onSyncProgress(application, generation);
    }

    @Override
    public final void onComplete(long generation) {
        // This listener is passed as the notifier's first argument, and the application is not
        // involved here.
        SyncNotifier.notifyChanged(this, generation);
    }
}
