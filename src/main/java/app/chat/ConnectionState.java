package app.chat;

/**
 * The client's connection state as the recipient updates it sends carry it: they are final
 * (locked) once the signed-in account is ready.
 */
public final class ConnectionState {
    private final SessionManager client;

    ConnectionState(SessionManager client) {
        this.client = client;
    }

    public boolean limit() {
        return client.isAccountReady();
    }
}
