package com.seldezo.platform.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core2.AesCipher;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// In the app's sandbox, whose start loads the native library (a JVM loads it in one class loader only).
@RunWith(RobolectricTestRunner.class)
public class AesPacketTest {
    @BeforeClass
    public static void loadLibrary() {
        // As the app's start does.
        System.loadLibrary("seldezo");
    }

    private static byte[] key(int first) {
        byte[] key = new byte[32];
        key[0] = (byte) first;
        return key;
    }

    /** A voice packet sealed with the message key opens with it: length header, then the blocks. */
    @Test
    public void voicePacketRoundTrip() {
        AesEncryptor encryptor = new AesEncryptor();
        AesDecryptor decryptor = new AesDecryptor();
        assertNull(encryptor.encrypt(new byte[] {1}));
        encryptor.setCipher(new AesCipher(key(1)));
        decryptor.setCipher(new AesCipher(key(1)));
        assertTrue(decryptor.isReady());

        byte[] packet = new byte[300];
        Arrays.fill(packet, (byte) 0x5A);
        byte[] sealed = encryptor.encrypt(packet);
        assertEquals(0x2C, sealed[0]);
        assertEquals(0x01, sealed[1]);
        assertEquals(2 + 304, sealed.length);
        assertArrayEquals(packet, decryptor.decrypt(sealed, 0, sealed.length));

        // A length past the data is refused; a cipher that is not ready keeps the key in use.
        assertNull(decryptor.decrypt(sealed, 0, 200));
        decryptor.setCipher(new AesCipher(new byte[10]));
        assertArrayEquals(packet, decryptor.decrypt(sealed, 0, sealed.length));
        decryptor.setCipher(new AesCipher(key(2)));
        assertFalse(Arrays.equals(packet, decryptor.decrypt(sealed, 0, sealed.length)));
    }
}
