package utils;

import java.util.Arrays;

/**
 * Helpers for character arrays that hold secrets.
 */
public final class CharArrays {
    private CharArrays() {
    }

    /** Overwrites every character with zero; null is ignored. */
    public static void clear(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }
}
