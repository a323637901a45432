/*
 * Encrypts a buffer with the AES key from the last ready AesCipher given to setCipher and stamps
 * the plaintext length into the first two output bytes, the header AesDecryptor reads; empty input
 * or no key yields null.
 */
package com.seldezo.platform.audio;

import com.seldezo.platform.crypto.Aes;

import app.core2.AesCipher;

import app.crypto.Cipher;
import app.crypto.Encryptor;

public final class AesEncryptor implements Encryptor {
    private Aes aes = null;
    @Override
    public final byte[] encrypt(byte[] bufIn) {
        if (bufIn != null && bufIn.length > 0) {
            int bufInLen = bufIn.length;
            if (aes != null) {
                byte[] bufOut = aes.encrypt(bufIn, 0, bufIn.length, 2);
                if (bufOut != null && bufOut.length > 1) {
                    // Low byte first: a 300-byte input writes 0x2C then 0x01; only the low 16 bits
                    // fit, so 70000 is stored as 4464.
                    bufOut[0] = (byte)(bufInLen & 0xff);
                    bufOut[1] = (byte)((bufInLen & 0xff00) >> 8);
                }
                return bufOut;
            }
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
