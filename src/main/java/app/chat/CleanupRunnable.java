/*
 * Runnable that calls SessionManager.resetChannels on the controller held by the given
 * ChatCallbacks; state must be non-null by the time it runs.
 */
package app.chat;

// Resets the channels of the callbacks' controller.
public final class CleanupRunnable implements Runnable {
    public final SessionManager.ChatCallbacks state;

    public CleanupRunnable(SessionManager.ChatCallbacks state) {
        this.state = state;
    }

    @Override
    public final void run() {
        SessionManager.resetChannels(state.controller);
    }
}
