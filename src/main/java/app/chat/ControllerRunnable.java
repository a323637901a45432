package app.chat;

// Runs one of two controller handlers, chosen by kind.
public final class ControllerRunnable implements Runnable {
    public final int kind;
    public final AppController controller;

    public ControllerRunnable(AppController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Kind 0 restarts the session. Any other value refreshes the status.
        switch (kind) {
            case 0:
                AppController.restartSession2(controller);
                break;
            default:
                AppController.refreshStatus(controller);
                break;
        }
    }
}
