package app.chat;

// Resets the channels of the callbacks' controller.
public final class CleanupRunnable implements Runnable {
    public final AppController.ChatCallbacks state;

    public CleanupRunnable(AppController.ChatCallbacks state) {
        this.state = state;
    }

    @Override
    public final void run() {
        // Only the controller held by the callbacks is used.
        AppController.resetChannels(state.controller);
    }
}
