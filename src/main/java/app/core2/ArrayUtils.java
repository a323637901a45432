/*
 * Bounds-checked array helpers. Slicing and copying report a bad range by returning null or false
 * instead of throwing, and the concat overloads build on the copy helpers.
 */
package app.core2;

import androidx.annotation.Nullable;
import app.util2.ListUtils;

public final class ArrayUtils {

    @Nullable
    public static short[] slice(short[] array, int offset, int count) {
        // Rejects null, a negative offset or count, and any range past the end. For example, with
        // a length-5 array, offset 3 and count 2 is accepted, while count 3 returns null.
        if (array == null || offset < 0 || count < 0 || offset + count > array.length) {
            return null;
        }
        short[] result = ListUtils.newShortArray(count);
        System.arraycopy(array, offset, result, 0, count);
        return result;
    }

    public static boolean copyBytes(byte[] from, int fromOffset, int count, byte[] to, int toOffset) {
        // A false result means nothing was copied; the check covers the source and both end
        // positions.
        if (from == null ||
                fromOffset < 0 ||
                toOffset < 0 ||
                from.length < fromOffset + count ||
                to.length < toOffset + count) {
            return false;
        }
        System.arraycopy(from, fromOffset, to, toOffset, count);
        return true;
    }

    // Copies the first count elements of from into to, starting at dstStart.
    public static boolean copyShorts(short[] from, int count, short[] to, int dstStart) {
        if (from == null || dstStart < 0 || from.length < 0 + count || to.length < dstStart + count) {
            return false;
        }
        System.arraycopy(from, 0, to, dstStart, count);
        return true;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // Only both null gives null. A null side counts as empty, so the result is a copy of the
        // other array.
        if (a == null && b == null) {
            return null;
        }
        int aLen = a != null ? a.length : 0;
        int bLen = b != null ? b.length : 0;
        int resultLen = aLen + bLen;
        byte[] result = ListUtils.newByteArray(resultLen);
        if (a != null) {
            copyBytes(a, 0, aLen, result, 0);
        }
        if (b != null) {
            // b lands right after a: concat of {1, 2} and {3} copies 3 to index 2, giving {1, 2,
            // 3}.
            copyBytes(b, 0, bLen, result, aLen);
        }
        return result;
    }

    public static short[] concat(short[] a, short[] b) {
        if (a == null && b == null) {
            return null;
        }
        int aLen = a != null ? a.length : 0;
        int bLen = b != null ? b.length : 0;
        int resultLen = aLen + bLen;
        short[] result = ListUtils.newShortArray(resultLen);
        if (a != null) {
            copyShorts(a, aLen, result, 0);
        }
        if (b != null) {
            copyShorts(b, bLen, result, aLen);
        }
        return result;
    }
}
