package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core2.AesCipher;
import app.core2.KeyPairHolder;
import app.core2.PublicKeyHolder;
import app.crypto.Cipher;
import app.crypto.Decryptor;
import app.crypto.Encryptor;
import app.crypto.Key;
import app.crypto.Keyring;
import app.crypto.Session;
import com.seldezo.platform.crypto.Md5;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's crypto and id provider, the Session that AppServices hands out: RSA key pairs and
 * public keys through the platform's Rsa (KeyPairHolder, PublicKeyHolder), AES ciphers through
 * its Aes (AesCipher), Base64 for keys and codec headers on the wire, MD5 (its Md5) and hex for hashed
 * names, and the ids, request codes and random numbers.
 */
public final class Crypto implements Session {
    private static final Crypto instance = new Crypto();

    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger requestCodes = new AtomicInteger();
    private final byte[] salt = new byte[16];
    private Keyring keyring;
    private String username;

    private Crypto() {
        random.nextBytes(salt);
    }

    public static Crypto getInstance() {
        return instance;
    }

    public static Session getSession() {
        return instance;
    }

    /**
     * The voice codecs the codec source plays (sent with the status update).
     */
    public static app.codec.CodecSet getCodecs() {
        return new app.codec.CodecSet(AppServices.getCodec());
    }

    // Keys and ciphers.

    /**
     * The user's key pair, made on first use.
     */
    @Override
    public synchronized Keyring getStatus() {
        if (keyring == null || !keyring.isLocked()) {
            keyring = new KeyPairHolder();
        }
        return keyring;
    }

    /**
     * The user's public key.
     */
    @Override
    public Key getKey() {
        return getStatus().getKey();
    }

    /**
     * Keeps the current key pair as the given user's.
     */
    @Override
    public synchronized void save(@NonNull String username) throws Exception {
        if (!getStatus().isLocked()) {
            throw new Exception("no key pair for " + username);
        }
        this.username = username;
    }

    @Override
    public synchronized String getUsername() {
        return username;
    }

    @Override
    public void checkCrypto(String username) throws Exception {
        save(username);
    }

    @Override
    public Key newKey() {
        return new PublicKeyHolder();
    }

    @Override
    public byte[] generateKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return key;
    }

    @Override
    public Cipher createCipher(byte[] data) {
        return new AesCipher(data);
    }

    /**
     * A stream encryptor for voice chunks; Cipher.update encrypts.
     */
    @Override
    public Encryptor getState() {
        return new Encryptor() {
            private Cipher cipher;

            @Override
            public byte[] encrypt(byte[] data) {
                return cipher != null ? cipher.update(data) : null;
            }

            @Override
            public void setCipher(Cipher cipher) {
                this.cipher = cipher;
            }
        };
    }

    /**
     * A stream decryptor for voice chunks; Cipher.encrypt with a range decrypts.
     */
    @Override
    public Decryptor getLogLevel() {
        return new Decryptor() {
            private Cipher cipher;

            @Override
            public boolean isReady() {
                return cipher != null && cipher.isReady();
            }

            @Override
            public void setCipher(Cipher cipher) {
                this.cipher = cipher;
            }

            @Override
            public byte[] decrypt(byte[] data, int offset, int length) {
                return cipher != null ? cipher.encrypt(data, offset, length) : null;
            }
        };
    }

    /**
     * Encrypts with the user's public key.
     */
    @Override
    public byte[] encrypt(byte[] data, int offset, int length) {
        byte[] range = new byte[length];
        System.arraycopy(data, offset, range, 0, length);
        return getKey().sign(range);
    }

    /**
     * MD5 of the data, as wrap: StringUtils.encodeString's one-way hash of names, ids and
     * passwords.
     */
    @Override
    public byte[] unwrap(byte[] data) {
        return wrap(data);
    }

    @Override
    public int getRsaKeySize() {
        return 2048;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public byte[] getSalt() {
        return salt.clone();
    }

    // Encodings.

    /**
     * MD5 of the data, through the platform's Md5; null for null or a failure.
     */
    @Nullable
    @Override
    public byte[] wrap(@Nullable byte[] data) {
        return data != null ? Md5.get(data) : null;
    }

    /**
     * Lower-case hex; "" for null.
     */
    @NonNull
    @Override
    public String toText(@Nullable byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    @Override
    public String encode(byte[] data, int offset, int length) {
        byte[] range = new byte[length];
        System.arraycopy(data, offset, range, 0, length);
        return Base64.getEncoder().encodeToString(range);
    }

    @Override
    public String encode(byte[] data) {
        return data != null ? Base64.getEncoder().encodeToString(data) : "";
    }

    @Override
    public String fromBytes(byte[] data) {
        return encode(data);
    }

    /**
     * Base64 text back to bytes (none for empty text, such as a codec header the codec leaves
     * empty); null for missing or broken text.
     */
    @Nullable
    @Override
    public byte[] toBytes(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String normalize(String value) {
        return value != null ? value.trim().toLowerCase(Locale.ROOT) : null;
    }

    // Ids.

    @Override
    public String nextId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public int nextRequestCode() {
        return requestCodes.incrementAndGet();
    }

    @Override
    public int nextRandom() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** A new id on each call: every relay connection and request gets its own (cid, rid). */
    @Override
    public int getId() {
        return random.nextInt();
    }
}
