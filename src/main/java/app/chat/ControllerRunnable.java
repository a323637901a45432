/*
 * Deferred call into SessionManager: kind 0 restarts the session through restartSession2, and
 * every other kind refreshes the status.
 */
package app.chat;

// Runs one of two controller handlers, chosen by kind.
public final class ControllerRunnable implements Runnable {
    public final int kind;
    public final SessionManager controller;

    public ControllerRunnable(SessionManager controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Only 0 is special; for example kinds 1 and 7 both run refreshStatus.
        switch (kind) {
            case 0:
                SessionManager.restartSession2(controller);
                break;
            default:
                SessionManager.refreshStatus(controller);
                break;
        }
    }
}
