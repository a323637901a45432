/*
 * Presents a two-entry yes/no list in which index 0 stores 1 and index 1 stores 0. The class also
 * holds static geometry, power-of-two and argument-check helpers.
 */
package app.profile;

import app.core2.AppState;
import app.language.TextFormatter;

public final class YesNoOptions implements OptionSource {
    @Override
    public final int toIndex(int value) {
        // The mapping is inverted: value 1 sits at index 0 (button_yes) and value 0 at index 1.
        // Any other value gives -1.
        switch (value) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public final int toValue(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public CharSequence getDescription(int index) {
        TextFormatter lookupClass = AppState.getLanguageManager();
        if (index != 0) {
            if (index != 1) {
                return null;
            }
            return lookupClass.lookupString("button_no");
        }
        return lookupClass.lookupString("button_yes");
    }

    @Override
    public CharSequence getLabel(int index) {
        return null;
    }

    /**
     * Linear blend, for example lerp(2, 6, 0.25) = 0.75*2 + 0.25*6 = 3. Alpha is not clamped.
     */
    public static float lerp (float from, float to, float alpha) {
        return (1.0f - alpha) * from + alpha * to;
    }

    public static float distance (float x1, float y1, float x2, float y2){
        return (float) Math.hypot((x2 - x1), (y2 - y1));
    }

    /**
     * Returns the smallest power of two that is at least i, for i >= 1. For example, 5 gives 1 <<
     * (32 - 29) = 8, and 8 gives 8.
     */
    public static int nextPowerOfTwo(int i) {
        return 1 << (32 - Integer.numberOfLeadingZeros(i - 1));
    }

    public static final void checkParallelism(int parallelism) {
        // A zero or negative level throws IllegalArgumentException with the value in the message.
        boolean valid = parallelism >= 1;
        if (!valid) {
            throw new IllegalArgumentException(("Expected positive parallelism level, but got " + parallelism).toString());
        }
    }

    /** Largest distance from (x1, y1) to a corner of the rectangle spanning (0, 0) to (x2, y2). */
    public static float maxCornerDistance (float x1, float y1, float x2, float y2) {
        float distance1 = distance(x1, y1, 0.0f, 0.0f);
        float distance2 = distance(x1, y1, x2, 0.0f);
        float distance3 = distance(x1, y1, x2, y2);
        float distance4 = distance(x1, y1, 0.0f, y2);

        float maxDistance = distance1;
        // distance1 wins only if it is strictly larger than all three others, and distance2 only
        // if it is larger than the last two. Ties fall to a later corner of equal length. For
        // example, (1, 1) in a 4 by 3 rectangle gives sqrt 13, about 3.61.
        if (!(distance1 > distance2) || !(distance1 > distance3) || !(distance1 > distance4)) {
            maxDistance = distance2;
            if (!(distance2 > distance3) || !(distance2 > distance4)) {
                maxDistance = distance3 > distance4 ? distance3 : distance4;
            }
        }
        return maxDistance;
    }
}
