package app.util2;

import app.ui.ErrorCallback;
import app.ui.ParsedTokens;
import app.ui.ProxyEndpoint;

import annotations.NonNull2;
import annotations.Nullable2;

/**
 * Fixed results for ProfileSettings queries. No method here reads its settings argument.
 */
public final class SettingsDefaults {
    @Nullable2
    public static String getSessionId(ProfileSettings settings) {
        return null;
    }

    public static boolean isSecure(ProfileSettings settings) {
        return false;
    }

    /**
     * isReady and isAutoConnect give true. The other boolean queries give false.
     */
    public static boolean isReady(ProfileSettings settings) {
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
        return true;
    }

    public static boolean isOnline(ProfileSettings settings) {
        return false;
    }

    /**
     * Does nothing with the tokens.
     */
    public static void applyChange(ProfileSettings settings, ParsedTokens tokens) {

    }

    /**
     * The region is ignored.
     */
    public static void setRegion(ProfileSettings settings, @Nullable2 String region) {

    }

    /**
     * Returns the given address unchanged.
     */
    @NonNull2
    public static ProxyEndpoint applyInterceptor(ProfileSettings settings, @NonNull2 ProxyEndpoint address) {
        return address;
    }

    /**
     * Returns the given name unchanged.
     */
    @NonNull2
    public static String normalizeName(ProfileSettings settings, @NonNull2 String name) {
        return name;
    }

    /**
     * Always reports ERROR_VALIDATION, whatever the message. A null callback means nothing
     * happens.
     */
    public static void reportError(ProfileSettings settings, @Nullable2 String message, ErrorCallback callback) {
        if(callback != null){
            callback.onErrorType(ErrorCallback.ErrorType.ERROR_VALIDATION);
        }
    }

    /**
     * Returns null, like the other array getters here.
     */
    public static ProxyEndpoint[] getContacts(ProfileSettings settings) {
        return null;
    }

    /**
     * This and the remaining object getters all return null.
     */
    @Nullable2
    public static String getTitle(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String buildKey(ProfileSettings settings, String userId, String name, int extra) {
        return null;
    }

    @Nullable2
    public static String resolveAlias(ProfileSettings settings, String address) {
        return null;
    }

    @Nullable2
    public static String getRegion(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String getLocale(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String formatLabel(ProfileSettings settings, @Nullable2 String label, @NonNull2 String separator) {
        return null;
    }

    @Nullable2
    public static ProxyEndpoint[] getContactList(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String getServerUrl(ProfileSettings settings) {
        return null;
    }

    /**
     * Priority is always 0.
     */
    public static int getPriority(ProfileSettings settings) {
        return 0;
    }

    @Nullable2
    public static String getSubtitle(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String getStatus(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String getAvatar(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static ProxyEndpoint[] getChannels(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String getCountry(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String getMembers(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static ProxyEndpoint getPrimaryContact(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String joinKeys(ProfileSettings settings, @NonNull2 String prefix, @NonNull2 String separator) {
        return null;
    }

    @Nullable2
    public static int[] getColors(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static ProxyEndpoint[] getAliases(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String getSecret(ProfileSettings settings) {
        return null;
    }

    @Nullable2
    public static String lookupValue(ProfileSettings settings, @NonNull2 String name) {
        return null;
    }

    @Nullable2
    public static String getTheme(ProfileSettings settings) {
        return null;
    }
}
