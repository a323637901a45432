package app.chat;

/**
 * Runs one of two AppController actions for the username held in key. Mode 0 reports a failed
 * invitation save, and any other mode removes the contact invite.
 */
public final class ConnectionTask implements Runnable {
    public final int mode;

    public ConnectionTask(AppController client, DetailsScreen controller, String username, int mode) {
        this.mode = mode;
        this.owner = client;
        this.controller = controller;
        this.key = username;
    }

    public final AppController owner;

    public final DetailsScreen controller;

    public final String key;

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                AppController.onInvitationSaveFailed(this.owner, this.controller, this.key);
                break;
            default:
                AppController.removeContactInvite(this.owner, this.controller, this.key);
                break;
        }
    }
}
