/*
 * Declares credential checks for validity, username, value matching, a text form under a key, and
 * a digest.
 */
package app.crypto;

public interface Credentials {
    boolean isValid();

    String getUsername();

    boolean matches(String value);

    String toText(byte[] key);

    byte[] digest(byte[] dest);
}
