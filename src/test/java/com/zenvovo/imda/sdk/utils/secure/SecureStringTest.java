package com.zenvovo.imda.sdk.utils.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecureStringTest {
    /** The characters of a string that is no longer reachable are wiped in the background. */
    @Test
    public void reclaimedStringIsWiped() throws InterruptedException {
        char[] chars = new SecureString("secret").getChars();
        assertEquals('s', chars[0]);
        for (int i = 0; i < 100 && chars[0] != 0; i++) {
            System.gc();
            new SecureString("next");
            Thread.sleep(20);
        }
        assertArrayEquals(new char[6], chars);
    }

    @Test
    public void subSequenceEndIsExclusive() {
        assertEquals("bc", ((SecureString) new SecureString("abcde").subSequence(1, 3)).asString());
    }
}
