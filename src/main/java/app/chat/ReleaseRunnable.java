package app.chat;

import app.notification.ConnectionEventListener;

/**
 * kind 0 releases the controller's resources; any other value closes a ConnectionEventListener.
 * payload must match the kind or the cast throws.
 */
public final class ReleaseRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public ReleaseRunnable(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SessionManager.resetSession((SessionManager) payload);
                return;
            default:
                ConnectionEventListener.closeConsumer((ConnectionEventListener) payload);
                return;
        }
    }
}
