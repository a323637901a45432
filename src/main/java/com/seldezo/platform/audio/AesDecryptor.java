/*
 * Decrypts frames laid out as a two-byte little-endian length followed by encrypted data, using
 * the AES key from the last ready AesCipher passed to setCipher; malformed input or a missing key
 * yields null.
 */
package com.seldezo.platform.audio;

import com.seldezo.platform.crypto.Aes;

import app.core2.AesCipher;

import app.crypto.Cipher;
import app.crypto.Decryptor;

public final class AesDecryptor implements Decryptor {
    private Aes aes = null;
    @Override
    public final boolean isReady() {
        return aes != null && aes.isValid();
    }
    @Override
    public final byte[] decrypt(byte[] bufIn, int offIn, int lenIn) {
        if (bufIn != null && offIn >= 0 && lenIn > 2 && bufIn.length >= (offIn + lenIn)) {
            // Example: bytes 0x34 0x12 give 0x1234 = 4660.
            int len = (bufIn[offIn] & 0xff) + ((bufIn[offIn + 1] & 0xff) << 8);
            // A length larger than the bytes after the header rejects the frame.
            if (len > lenIn - 2) {
                return null;
            }
            return aes != null? aes.decrypt(bufIn, offIn + 2, len) : null;
        }
        return null;
    }

    @Override
    public final void setCipher(Cipher cipher) {
        if (cipher instanceof AesCipher) {
            AesCipher c = (AesCipher) cipher;
            if (c.isReady()) {
                this.aes = c.getAes();
            }
        }
    }
}
