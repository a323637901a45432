package app.chat;

public final class TrustedUserTask implements Runnable {
    public final int mode;
    public final SessionManager owner;
    public final String first;
    public final String second;

    public TrustedUserTask(SessionManager owner, String first, String second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Mode 0 removes the trusted user and any other value adds one, so callers must pass
        // exactly 0 to remove.
        switch (this.mode) {
            case 0:
                SessionManager.removeTrustedUser(this.owner, this.first, this.second);
                break;
            default:
                SessionManager.addTrustedUser(this.owner, this.first, this.second);
                break;
        }
    }
}
