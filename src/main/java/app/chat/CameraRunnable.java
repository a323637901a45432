package app.chat;

import app.history4.HistoryDetailsViewModel;

import com.seldezo.ui.camera.CameraCaptureActivity;

// Runs one of several static handlers on the target, chosen by kind.
public final class CameraRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CameraRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must match the kind: 0 needs an SessionManager, 1 a CameraCaptureActivity, any
        // other value a HistoryDetailsViewModel. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                SessionManager.refreshCamera((SessionManager) target);
                break;

            case 1:
                CameraCaptureActivity.setupCamera((CameraCaptureActivity) target);
                break;

            default:
                ((HistoryDetailsViewModel) target).run();
                break;
        }
    }
}
