/*
 * Stand-in for the supernode's own key pair and its use of the app's body encryption: the app
 * wraps a per-frame AES key with the server's public key ("key" header, app.crypto.Key.sign) and
 * checks the "sign" header of replies (Key.verify). The app's primitives are JNI classes
 * (com.seldezo.platform.crypto.Rsa/Aes) whose library is a stand-in too, so the padding and mode
 * are taken from the first of a few common choices that yields a readable body.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LtCrypto {
    private static final String[] RSA_MODES = {
        "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    };
    private static final String[] AES_MODES = {
        "AES/CTR/NoPadding", "AES/CFB/NoPadding", "AES/CBC/PKCS5Padding", "AES/ECB/PKCS5Padding", "AES/CBC/NoPadding"
    };

    private final KeyPair pair;
    private final SecureRandom random = new SecureRandom();

    LtCrypto() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        pair = g.generateKeyPair();
    }

    String publicKeyPem() {
        return pem(pair.getPublic().getEncoded());
    }

    static String pem(byte[] spki) {
        String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(spki);
        return "-----BEGIN PUBLIC KEY-----\n" + b64 + "\n-----END PUBLIC KEY-----\n";
    }

    byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** Signature of a reply body for its "sign" header. */
    String sign(byte[] body) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(pair.getPrivate());
            s.update(body);
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            return null;
        }
    }

    /** Unwraps a key wrapped with the server's public key; {modeIndex, key} or null. */
    Object[] unwrap(String wrapped) {
        byte[] data = decode(wrapped);
        if (data == null) {
            return null;
        }
        for (int i = 0; i < RSA_MODES.length; i++) {
            try {
                Cipher c = Cipher.getInstance(RSA_MODES[i]);
                c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
                return new Object[] {i, c.doFinal(data)};
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Decrypts a body sent with a "key" header; null when no tried form gives JSON or deflate.
     * length is the plain length ("ocl"; -1 if not given): the app's AES pads with zeros to the block.
     */
    byte[] decryptBody(String wrapped, byte[] body, boolean deflated, int length) {
        Object[] unwrapped = unwrap(wrapped);
        if (unwrapped == null) {
            return null;
        }
        byte[] key = (byte[]) unwrapped[1];
        for (String mode : AES_MODES) {
            for (int ivInBody = 0; ivInBody < 2; ivInBody++) {
                try {
                    Cipher c = Cipher.getInstance(mode);
                    byte[] in = body;
                    int off = 0;
                    byte[] iv = new byte[16];
                    if (ivInBody == 1) {
                        System.arraycopy(body, 0, iv, 0, 16);
                        off = 16;
                    }
                    if (mode.contains("ECB")) {
                        if (ivInBody == 1) {
                            continue;
                        }
                        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                    } else {
                        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                    }
                    byte[] plain = c.doFinal(in, off, in.length - off);
                    if (length >= 0 && length < plain.length) {
                        plain = java.util.Arrays.copyOf(plain, length);
                    }
                    if (deflated) {
                        LtFrame.inflate(plain, 0);
                        return plain;
                    }
                    if (Json.object(new String(plain, StandardCharsets.UTF_8)) != null) {
                        return plain;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Decrypts a binary body (an image upload), which has no form to check: the app's AES, CBC
     * with a zero IV, cut to the plain length.
     */
    byte[] decryptBinary(String wrapped, byte[] body, int length) {
        Object[] unwrapped = unwrap(wrapped);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) unwrapped[1], "AES"), new IvParameterSpec(new byte[16]));
            byte[] plain = c.doFinal(body);
            return length >= 0 && length < plain.length ? java.util.Arrays.copyOf(plain, length) : plain;
        } catch (Exception e) {
            return null;
        }
    }

    /** Re-wraps a key the server can unwrap for another holder's public key (PEM). */
    String rewrap(String wrapped, String recipientPem) {
        Object[] unwrapped = unwrap(wrapped);
        PublicKey key = readPem(recipientPem);
        if (unwrapped == null || key == null) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance(RSA_MODES[(Integer) unwrapped[0]]);
            c.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(c.doFinal((byte[]) unwrapped[1]));
        } catch (Exception e) {
            return null;
        }
    }

    static PublicKey readPem(String pem) {
        if (pem == null || pem.isEmpty()) {
            return null;
        }
        try {
            boolean pkcs1 = pem.contains("RSA PUBLIC KEY");
            String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(b64);
            if (pkcs1) {
                der = spkiFromPkcs1(der);
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] spkiFromPkcs1(byte[] pkcs1) {
        byte[] algorithm = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        byte[] bits = new byte[pkcs1.length + 1];
        System.arraycopy(pkcs1, 0, bits, 1, pkcs1.length);
        return Der.seq(algorithm, Der.tlv(0x03, bits));
    }

    private static byte[] decode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
