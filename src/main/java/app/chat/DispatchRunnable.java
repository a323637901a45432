/*
 * Runnable that calls one of two static SessionManager routines on its owner: kind 0 processes
 * queued updates and any other kind processes queued events.
 */
package app.chat;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final SessionManager owner;

    public DispatchRunnable(SessionManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SessionManager.processQueuedUpdates(owner);
                return;
            default:
                SessionManager.processQueuedEvents(owner);
                return;
        }
    }
}
