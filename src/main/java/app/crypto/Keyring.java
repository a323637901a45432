/*
 * Declares a keyring that reports whether it is locked and exposes its credentials and key.
 */
package app.crypto;

public interface Keyring {
    boolean isLocked();

    Credentials getCredentials();

    Key getKey();
}
