/*
 * Turns a long into 16 lowercase hex digits, two per byte, with the least significant byte written
 * first.
 */
package app.util2;

public final class HexEncoder {
    /**
     * Splits a byte value from 0 to 255 into its high nibble dl and low nibble dh and writes each
     * as 0-9 or a-f; for example, 0x3c gives "3c".
     */
    private static String toHexDigit(int digit) {
        int dl = digit >> 4, dh = digit - (dl << 4);
        String s = "";
        if (dl < 10) s+=(char)('0'+dl); else s+=(char)('a'+dl-10);
        return s+(dh < 10 ? (char)('0'+dh) : (char)('a'+dh-10));
    }

    public static String toHex(long n) {
        final String n1, n2, n3, n4, n5, n6, n7, n8;
        // n1 holds the lowest byte, so the bytes come out in reverse order: 0x1234L gives
        // "3412000000000000".
        n1 = toHexDigit((int)(n&0xFFL));
        n2 = toHexDigit((int)((n&0xFF00L)>>8));
        n3 = toHexDigit((int)((n&0xFF0000L)>>16));
        n4 = toHexDigit((int)((n&0xFF000000L)>>24));
        n5 = toHexDigit((int)((n&0xFF00000000L)>>32));
        n6 = toHexDigit((int)((n&0xFF0000000000L)>>40));
        n7 = toHexDigit((int)((n&0xFF000000000000L)>>48));
        // The unsigned shift matters here because the masked value is negative whenever the top
        // bit is set; a signed shift would give a negative digit instead of 0 to 255.
        n8 = toHexDigit((int)((n&0xFF00000000000000L)>>>56));
        return n1+n2+n3+n4+n5+n6+n7+n8;
    }
}
