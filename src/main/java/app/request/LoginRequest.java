package app.request;

import events.Event;

/**
 * A request by the user to log in (authenticate) on a server.
 */
public class LoginRequest extends Event {

    /**
     * Passed through unchanged; this class gives no meaning to its values.
     */
    private int mode; // Authentication mode
    private String  username;           // Account identity
    private String  password;           // Account password, if any

    /**
     * No argument is validated; a null username or password is kept as is.
     */
    public LoginRequest(int mode, String username, String password) {
        super(85);
        this.mode = mode;
        this.username = username;
        this.password = password;
    }

    /**
     * Gets the authentication mode.
     * */
    public final int getMode() {
        return mode;
    }

    public final String getUsername() {
        return username;
    }

    public final String getPassword() {
        return password;
    }
}
