package app.crypto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Session {
    Cipher createCipher(byte[] data);

    byte[] encrypt(byte[] data, int offset, int length);

    byte[] getSalt();

    Encryptor getState();

    Keyring getStatus();

    /**
     * wrap accepts and may return null per its annotations, while toText must not return null even
     * for null input.
     */
    @Nullable byte[] wrap(@Nullable byte[] data);

    String encode(byte[] data, int offset, int length);

    String normalize(String value);

    String getUsername();

    int getVersion();

    int getTimeout();

    Decryptor getLogLevel();

    byte[] unwrap(byte[] data);

    /**
     * save is the only method declared to throw; username must not be null.
     */
    void save(@NonNull String username) throws Exception;

    @NonNull
    String toText(@Nullable byte[] data);

    byte[] toBytes(String text);

    Key getKey();

    String fromBytes(byte[] data);

    /** Bits of the RSA key pairs that Rsa.generateKeyPair makes. */
    int getRsaKeySize();
}
