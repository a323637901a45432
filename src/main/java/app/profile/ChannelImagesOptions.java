/*
 * Describes four channel-image permission choices. Each stored value equals its index, and each
 * choice has a localized short label and a longer description from the current language manager.
 */
package app.profile;

import app.core2.AppState;
import app.language.TextFormatter;

public final class ChannelImagesOptions implements OptionSource {
    @Override
    public final int toIndex(int value) {
        // Identity mapping for 0 to 3. Anything else maps to -1, so this mapping and getCount
        // agree on the range.
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return -1;
        }
    }

    @Override
    public final int toValue(int index) {
        // Mirrors toIndex, so toValue(toIndex(v)) returns v for every v from 0 to 3.
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return -1;
        }
    }

    @Override
    public final int getCount() {
        return 4;
    }

    @Override
    public final CharSequence getDescription(int index) {
        TextFormatter formatter = AppState.getLanguageManager();
        // Each description key is its label key plus a _text suffix. Indexes outside 0 to 3 give
        // null.
        switch (index) {
            case 0:
                return formatter.lookupString("profile_channel_images_none_text");
            case 1:
                return formatter.lookupString("profile_channel_images_open_text");
            case 2:
                return formatter.lookupString("profile_channel_images_premod_text");
            case 3:
                return formatter.lookupString("profile_channel_images_admin_text");
            default:
                return null;
        }
    }

    @Override
    public final CharSequence getLabel(int index) {
        TextFormatter formatter = AppState.getLanguageManager();
        // Returns the label for the same index as getDescription; for example, index 2 reads
        // profile_channel_images_premod. An out-of-range index gives null.
        switch (index) {
            case 0:
                return formatter.lookupString("profile_channel_images_none");
            case 1:
                return formatter.lookupString("profile_channel_images_open");
            case 2:
                return formatter.lookupString("profile_channel_images_premod");
            case 3:
                return formatter.lookupString("profile_channel_images_admin");
            default:
                return null;
        }
    }
}
