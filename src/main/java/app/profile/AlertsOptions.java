/*
 * Supplies the four alert-receiving choices for a profile option list. Each stored value equals
 * its index, each choice has a localized description and none has a label. The class also carries
 * a UTF-8 URL-encoding helper.
 */
package app.profile;

import app.core2.AppState;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.language.TextFormatter;

public final class AlertsOptions implements OptionSource {
    @Override
    public final int toIndex(int value) {
        // Identity mapping for 0 to 3. Any other value gives -1, which is outside the getCount
        // range.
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
        switch (index) {
            case 0:
                return formatter.lookupString("profile_alerts_receive_none");
            case 1:
                return formatter.lookupString("profile_alerts_receive_connect");
            case 2:
                return formatter.lookupString("profile_alerts_receive_online");
            case 3:
                return formatter.lookupString("profile_alerts_receive_all");
            default:
                return null;
        }
    }

    @Override
    public final CharSequence getLabel(int index) {
        return null;
    }

    public static String encodeUrl(String s) {
        try {
            // This is form encoding, so a space becomes '+'. Every JVM must support UTF-8, so the
            // empty-string fallback only satisfies the checked exception.
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
