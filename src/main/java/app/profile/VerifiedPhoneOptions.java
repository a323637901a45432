/*
 * Describes three verified-phone requirement levels for a channel. Each stored value is its own
 * index, and the descriptions and labels come from the current language manager.
 */
package app.profile;

import app.core2.AppState;
import app.language.TextFormatter;

public final class VerifiedPhoneOptions implements OptionSource {
    @Override
    public final int toIndex(int value) {
        // There is no range check, so toIndex(5) returns 5 even though getDescription and getLabel
        // give null for it.
        return value;
    }

    @Override
    public final int toValue(int index) {
        return index;
    }

    @Override
    public final int getCount() {
        return 3;
    }

    @Override
    public final CharSequence getDescription(int index) {
        TextFormatter formatter = AppState.getLanguageManager();
        // getDescription reads the plain keys and getLabel reads the matching _info keys. For
        // example, index 1 here gives profile_channel_require_verified_phone_speak. An
        // out-of-range index gives null.
        switch (index) {
            case 0:
                return formatter.lookupString("profile_channel_require_verified_phone_never");
            case 1:
                return formatter.lookupString("profile_channel_require_verified_phone_speak");
            case 2:
                return formatter.lookupString("profile_channel_require_verified_phone_always");
            default:
                return null;
        }
    }

    @Override
    public final CharSequence getLabel(int index) {
        TextFormatter formatter = AppState.getLanguageManager();
        switch (index) {
            case 0:
                return formatter.lookupString("profile_channel_require_verified_phone_never_info");
            case 1:
                return formatter.lookupString("profile_channel_require_verified_phone_speak_info");
            case 2:
                return formatter.lookupString("profile_channel_require_verified_phone_always_info");
            default:
                return null;
        }
    }
}
