package app.chat;

/**
 * Runs one of two SessionManager actions for the username held in key. Mode 0 reports a failed
 * invitation save, and any other mode removes the contact invite.
 */
public final class ConnectionTask implements Runnable {
    public final int mode;

    public ConnectionTask(SessionManager client, DetailsScreen controller, String username, int mode) {
        this.mode = mode;
        this.owner = client;
        this.controller = controller;
        this.key = username;
    }

    public final SessionManager owner;

    public final DetailsScreen controller;

    public final String key;

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                SessionManager.onInvitationSaveFailed(this.owner, this.controller, this.key);
                break;
            default:
                SessionManager.removeContactInvite(this.owner, this.controller, this.key);
                break;
        }
    }
}
