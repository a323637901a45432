/*
 * Adds or removes one username from a channel's trusted users through static SessionManager calls
 * when run. Mode 0 removes, and any other value adds.
 */
package app.chat;

public final class TrustedUserTask implements Runnable {
    /**
     * Only 0 is special, so 1, 2 or -1 all add.
     */
    public final int mode;
    public final SessionManager owner;
    public final String channelName;
    public final String username;

    public TrustedUserTask(SessionManager owner, String channelName, String username, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.channelName = channelName;
        this.username = username;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                SessionManager.removeTrustedUser(this.owner, this.channelName, this.username);
                break;
            default:
                SessionManager.addTrustedUser(this.owner, this.channelName, this.username);
                break;
        }
    }
}
