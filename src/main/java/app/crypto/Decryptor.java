/*
 * Declares a decryptor with a readiness check, a settable Cipher and decryption of a byte range.
 */
package app.crypto;

public interface Decryptor {
    boolean isReady();

    void setCipher(Cipher cipher);

    byte[] decrypt(byte[] data, int offset, int length);
}
