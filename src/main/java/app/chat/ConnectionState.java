package app.chat;

/**
 * The client's connection state, as its tasks read it (SessionManager.getConnectionState):
 * whether it signs in, is connected or reconnects, and whether the recipient updates it sends
 * are final (locked), which they are once the signed-in account is ready.
 */
public final class ConnectionState {
    private final SessionManager client;

    ConnectionState(SessionManager client) {
        this.client = client;
    }

    public boolean limit() {
        return client.isAccountReady();
    }

    public boolean isLocked() {
        return limit();
    }

    public boolean getState() {
        return limit();
    }

    public boolean getValue() {
        return limit();
    }

    public boolean getMode() {
        return limit();
    }

    public boolean isSigningIn() {
        return client.isSigningIn();
    }

    public boolean isConnecting() {
        return client.isConnecting();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public boolean isReconnecting() {
        return client.isReconnecting();
    }

    // The sign-in's config step (SessionManager.signIn): SignInCompletion and ConnectCompletion
    // end it.

    /** The config download of the sign-in under way; its result counts only while it is this one. */
    private volatile Object signInStep;

    public void setCallback(Object callback) {
        signInStep = callback;
    }

    public void setListener(Object listener) {
        signInStep = listener;
    }

    boolean isConfiguring() {
        return signInStep != null;
    }

    boolean isCurrent(Object callback) {
        return callback != null && signInStep == callback;
    }

    /**
     * The sign-in's config arrives while another account is signed in: the client switches to
     * the new account.
     */
    public boolean isSwitchingAccount() {
        return client.isSignedIn();
    }

    /**
     * Other apps hear the client's state (the sticky app-state broadcast, whose "configuring"
     * follows the sign-in's config step).
     */
    public void notifyChanged() {
        app.statebroadcast.StateBroadcaster.broadcastAppState();
    }

    /** The sign-in's config step is over. */
    public void finish() {
        signInStep = null;
        notifyChanged();
    }
}
