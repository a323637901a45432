/*
 * Runnable with two uses picked by kind: 0 reports a failed initial setup download on a
 * SigninActivity, and any other value hands captured text to a QRCodeCaptureActivity.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.language.TextFormatter;

public final class SetupRunnable implements Runnable {
    public final Object owner;
    public final Object payload;
    public final int kind;

    public SetupRunnable(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SigninCallback callback = (SigninCallback) owner;
                Runnable task = (Runnable) payload;
                // Clears the in-progress sign-in flag and updates the progress display before
                // showing the localized error toast. payload is an optional follow-up task, run
                // last and skipped when null.
                SigninActivity.clearSignInInProgress(callback.activity);
                SigninActivity.updateProgress(callback.activity);
                TextFormatter formatter = AppState.getLanguageManager();
                callback.activity.showToastText(formatter.lookupString("initial_setup_download_error"));
                if (task != null) {
                    task.run();
                }
                break;
            default:
                QRCodeCaptureActivity.handleCapturedText((QRCodeCaptureActivity) owner, (String) payload);
                break;
        }
    }
}
