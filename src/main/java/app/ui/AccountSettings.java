package app.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Most getters may return null. normalizeServer and encodeForUrl are declared non-null, while
 * getAllServers carries no nullability annotation at all.
 */
public interface AccountSettings {
    void setUserId(@Nullable String token);

    @NonNull ProxyEndpoint normalizeServer(@NonNull ProxyEndpoint server);

    @Nullable String getUserName();

    @Nullable String getPassword();

    @Nullable ProxyEndpoint[] getServers();

    @Nullable String getDisplayName(String displayName);

    @Nullable String getReportUrl();

    boolean isLoggedIn();

    @NonNull String encodeForUrl(@NonNull String arg);

    boolean isVerified();

    boolean isSyncEnabled();

    @Nullable String getAuthHeader(@Nullable String args, @NonNull String authScheme);

    ProxyEndpoint[] getAllServers();

    @Nullable ProxyEndpoint getDefaultServer();

    @Nullable String getPhoneNumber();

    @Nullable String getSessionKey();

    @Nullable String buildUrl(String path, String query, int build);

    @Nullable String getPrivacyUrl();

    @Nullable String getToken();

    boolean isActive();

    /**
     * The settings are in force (isActive).
     */
    default boolean isEnabled() {
        return isActive();
    }

    boolean isDefault();

    /**
     * A network that keeps the app's health unreported (AppHealthPlugin); no network's
     * configuration names one.
     */
    default boolean isRestricted() {
        return false;
    }

    boolean isCustom();

    @Nullable String getHost2();

    @Nullable String getPath();

    @Nullable String getScheme();

    boolean hasCertificate();

    @Nullable
    ProxyEndpoint[] getProxies();

    void fetchRemote(@Nullable String apiUrl, @Nullable ErrorCallback listener);

    @Nullable String getBaseUrl();

    /** The web site the about menu opens: the server's base address. */
    @Nullable
    default String getWebsiteUrl() {
        return getBaseUrl();
    }

    @Nullable
    ProxyEndpoint[] getFallbacks();

    @Nullable String getCountry();

    @Nullable String resolveAddress(@NonNull String address, @NonNull String name);

    @Nullable int[] getPorts();

    boolean needsUpdate();

    /**
     * ParsedTokens.parse returns null when the input holds no list item, so callers must check its
     * result before passing it here.
     */
    void applyTokens(ParsedTokens tokens);

    int getVersion();

    @Nullable String getLocalized(@NonNull String prefKey);

    /**
     * The links of the sign-up consent text: first the terms of service, then the privacy policy.
     */
    @Nullable
    default String getFirstEntry() {
        return getSessionKey();
    }

    @Nullable
    default String getSecondEntry() {
        return getPrivacyUrl();
    }

    /**
     * The page invitations link to for getting the app: the web home page.
     */
    @Nullable
    default String getDownloadUrl() {
        return getScheme();
    }

    /**
     * Sign-on links exist only on work networks, whose configs (ServerConfig) build the team
     * sign-on address.
     */
    default boolean isSignOnSupported() {
        return isDefault();
    }

    /**
     * A company's (work network's) account config.
     */
    default boolean isCompany() {
        return isDefault();
    }
}
