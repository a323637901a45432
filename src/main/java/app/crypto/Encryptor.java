/*
 * Declares an encryptor that encrypts whole byte arrays using a Cipher that can be set.
 */
package app.crypto;

public interface Encryptor {
    byte[] encrypt(byte[] data);

    void setCipher(Cipher cipher);
}
