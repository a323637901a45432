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

    /** A new id, unique in this process, for history items, buttons and screens. */
    String nextId();

    /** A new request code for a PendingIntent. */
    int nextRequestCode();

    /** A random number, never negative. */
    int nextRandom();

    /** A new random id (RelayServer.getHexId: a connection's cid and a request's rid). */
    int getId();

    /** An empty public key that a serialized key can be restored into (Key.isAlgorithm). */
    Key newKey();

    /** A new random key for createCipher. */
    byte[] generateKey();

    String encode(byte[] data);

    /** Throws when no key pair can be made for the user, so an account is not requested. */
    void checkCrypto(String username) throws Exception;
}
