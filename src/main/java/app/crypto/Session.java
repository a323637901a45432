package app.crypto;

import annotations.NonNull2;
import annotations.Nullable2;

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
    @Nullable2 byte[] wrap(@Nullable2 byte[] data);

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
    void save(@NonNull2 String username) throws Exception;

    @NonNull2
    String toText(@Nullable2 byte[] data);

    byte[] toBytes(String text);

    Key getKey();

    String fromBytes(byte[] data);
}
