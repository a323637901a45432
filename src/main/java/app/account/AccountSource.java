package app.account;

/**
 * The accounts the client signs in with (SessionCache), with the device id the server knows this
 * installation by.
 */
public interface AccountSource extends accounts.AccountManager2 {
    String getDeviceId();
}
