package app.chat;

/**
 * The protocol version the client speaks with the server: sent as "v" with subscribe, and above 1
 * it chooses the newer request forms (channel invites keyed to the contact, clts read from
 * replies), which is what the server stand-in answers.
 */
public final class Sessions {
    private static final int PROTOCOL_VERSION = 2;

    private Sessions() {
    }

    public static int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public static app.ui.ParsedTokens fetchAlternateConfig(app.ui.AccountSettings settings, app.ui.ErrorCallback callback) {
        return AlternateConfigFetcher.fetch(settings, callback);
    }

    /**
     * The accounts stored on this device, each of which can hold a session.
     */
    public static int count() {
        accounts.AccountStore store = app.ui.AppGlobals.getSession();
        return store != null ? store.getStoredAccounts().length : 0;
    }
}
