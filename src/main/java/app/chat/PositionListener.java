/*
 * Progress listener tied to a controller and a fixed position. Each progress report posts a
 * DispatchIntRunnable of kind 1, which applies that position as the controller's alert level.
 */
package app.chat;

import app.ui.SyncController;
import app.ui.SyncNotifier;

/**
 * Posts an alert level update to the controller when progress is reported.
 */
public final class PositionListener implements SyncController.ProgressListener {
    public PositionListener(SessionManager owner, int position) {
        this.controller = owner;
        this.param = position;
    }

    public final SessionManager controller;
    public final int param;

    @Override
    public final void onProgress(long position) {
        // The reported position is ignored; param is applied every time.
        controller.postTask(new DispatchIntRunnable(this.controller, this.param, 1));
    }

    @Override
    public final void onComplete(long r) {
        SyncNotifier.notifyChanged(this, r);
    }
}
