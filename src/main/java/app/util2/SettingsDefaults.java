/*
 * Supplies fixed fallback answers to profile settings queries through static methods, none of
 * which reads the ProfileSettings passed in. Most return null, false or 0. isReady and
 * isAutoConnect return true, applyInterceptor and normalizeName return their input, and
 * applyChange and setRegion do nothing. reportError only signals a validation error to a non-null
 * callback.
 */
package app.util2;

import app.ui.ErrorCallback;
import app.ui.ParsedTokens;
import app.ui.ProxyEndpoint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SettingsDefaults {
    @Nullable
    public static String getSessionId(ProfileSettings settings) {
        // Callers must handle null here and from every other get method below that returns an
        // object.
        return null;
    }

    public static boolean isSecure(ProfileSettings settings) {
        return false;
    }

    public static boolean isReady(ProfileSettings settings) {
        // Returns true, so a caller that waits on readiness goes ahead.
        return true;
    }
    public static boolean isMuted(ProfileSettings settings) {
        return false;
    }

    public static boolean isBlocked(ProfileSettings settings) {
        return false;
    }

    public static boolean isPinned(ProfileSettings settings) {
        return false;
    }

    public static boolean isVerified(ProfileSettings settings) {
        return false;
    }

    public static boolean isAutoConnect(ProfileSettings settings) {
        // Auto-connect defaults to on, the only other method here that returns true.
        return true;
    }

    public static boolean isOnline(ProfileSettings settings) {
        return false;
    }

    /**
     * tokens are dropped and nothing is changed.
     */
    public static void applyChange(ProfileSettings settings, ParsedTokens tokens) {

    }

    public static void setRegion(ProfileSettings settings, @Nullable String region) {

    }

    @NonNull
    public static ProxyEndpoint applyInterceptor(ProfileSettings settings, @NonNull ProxyEndpoint address) {
        // The same endpoint object comes back, so no interception is applied.
        return address;
    }

    @NonNull
    public static String normalizeName(ProfileSettings settings, @NonNull String name) {
        // The name comes back unchanged.
        return name;
    }

    public static void reportError(ProfileSettings settings, @Nullable String message, ErrorCallback callback) {
        // message is ignored; a non-null callback always receives ERROR_VALIDATION, whatever the
        // cause.
        if(callback != null){
            callback.onErrorType(ErrorCallback.ErrorType.ERROR_VALIDATION);
        }
    }

    public static ProxyEndpoint[] getContacts(ProfileSettings settings) {
        // Returns null, like the annotated getters, so callers must check the result.
        return null;
    }

    @Nullable
    public static String getTitle(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String buildKey(ProfileSettings settings, String userId, String name, int extra) {
        // userId, name and extra are ignored, and no key is built.
        return null;
    }

    @Nullable
    public static String resolveAlias(ProfileSettings settings, String address) {
        return null;
    }

    @Nullable
    public static String getRegion(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String getLocale(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String formatLabel(ProfileSettings settings, @Nullable String label, @NonNull String separator) {
        // Returns null even for a non-null label.
        return null;
    }

    @Nullable
    public static ProxyEndpoint[] getContactList(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String getServerUrl(ProfileSettings settings) {
        return null;
    }

    public static int getPriority(ProfileSettings settings) {
        // Every profile gets priority 0.
        return 0;
    }

    @Nullable
    public static String getSubtitle(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String getStatus(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String getAvatar(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static ProxyEndpoint[] getChannels(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String getCountry(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String getMembers(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static ProxyEndpoint getPrimaryContact(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String joinKeys(ProfileSettings settings, @NonNull String prefix, @NonNull String separator) {
        // prefix and separator are ignored.
        return null;
    }

    @Nullable
    public static int[] getColors(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static ProxyEndpoint[] getAliases(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String getSecret(ProfileSettings settings) {
        return null;
    }

    @Nullable
    public static String lookupValue(ProfileSettings settings, @NonNull String name) {
        // Every name looks up to null.
        return null;
    }

    @Nullable
    public static String getTheme(ProfileSettings settings) {
        return null;
    }
}
