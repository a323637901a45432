/*
 * Declares a cipher's readiness check, streaming update, tag retrieval and ranged encryption.
 */
package app.crypto;

public interface Cipher {
    boolean isReady();

    byte[] update(byte[] data);

    byte[] getTag();

    byte[] encrypt(byte[] data, int offset, int length);
}
