/*
 * Maps a bound flexibility code to a name: 1, 2 and 3 have names, and any other value gives the
 * text "null" rather than a null reference.
 */
package com.seldezo.ui;

public final class BoundTypeNames {
    public static String getFlexibilityName(int flexibility) {
        if (flexibility == 1) {
            return "INFLEXIBLE";
        }
        if (flexibility == 2) {
            return "FLEXIBLE_UPPER_BOUND";
        }
        if (flexibility == 3) {
            return "FLEXIBLE_LOWER_BOUND";
        }
        return "null";
    }
}
