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
}
