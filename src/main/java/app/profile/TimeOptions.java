/*
 * Offers sixteen durations from 0 seconds to 10 minutes, stored as milliseconds, with localized
 * descriptions and no labels.
 */
package app.profile;

import app.core2.AppState;
import java.text.NumberFormat;
import java.util.Arrays;

import app.language.TextFormatter;

public final class TimeOptions implements OptionSource {
    @Override
    public final int toIndex(int value) {
        // Milliseconds are truncated to whole seconds, and a value not in the table uses its
        // insertion point, which rounds up. For example, 45000 ms is 45 s, which is not found, so
        // the index is 5 (50 s).
        int index = Arrays.binarySearch(TimeOptions.durationsSeconds, (int) (value / 1000));
        if (index < 0) {
            index = -index - 1;
        }
        // Anything past 600 s clamps to the last entry, index 15.
        if (index >= 16) {
            return 15;
        }
        return index;
    }

    @Override
    public final int toValue(int index) {
        int seconds;
        // A negative index gives 0 s, and an index of 16 or more gives 600 s.
        if (index >= 0) {
            seconds = index < 16 ? durationsSeconds[index] : durationsSeconds[15];
        } else {
            seconds = durationsSeconds[0];
        }
        return seconds * 1000;
    }

    @Override
    public final int getCount() {
        return 16;
    }

    @Override
    public final CharSequence getDescription(int index) {
        // Under a minute the text is in seconds, otherwise in whole minutes. For example, index 7
        // is 120 s, so %n% becomes 2 in time_minutes_ex.
        int value = ((int) (toValue(index) / 1000));
        TextFormatter formatter = AppState.getLanguageManager();
        if (value < 60) {
            if (value == 1) {
                return formatter.lookupString("time_second_ex");
            }
            return formatter.lookupString("time_seconds_ex").replace("%n%",
                    NumberFormat.getInstance().format(value));
        }
        value /= 60;
        if (value == 1) {
            return formatter.lookupString("time_minute_ex");
        }
        return formatter.lookupString("time_minutes_ex").replace("%n%",
                NumberFormat.getInstance().format(value));
    }

    @Override
    public final CharSequence getLabel(int index) {
        return null;
    }

    /**
     * Must stay ascending for Arrays.binarySearch, and its length must match the 16 and 15 used
     * above.
     */
    private static final int[] durationsSeconds = new int[]{0, 10, 20, 30, 40, 50, 60, 120, 180,
            240, 300, 360, 420, 480, 540, 600};
}
