package app.ui;

import annotations.NonNull2;
import annotations.Nullable2;

/**
 * Most getters may return null. normalizeServer and encodeForUrl are declared non-null, while
 * getAllServers carries no nullability annotation at all.
 */
public interface AccountSettings {
    void setUserId(@Nullable2 String token);

    @NonNull2 ProxyEndpoint normalizeServer(@NonNull2 ProxyEndpoint server);

    @Nullable2 String getUserName();

    @Nullable2 String getPassword();

    @Nullable2 ProxyEndpoint[] getServers();

    @Nullable2 String getDisplayName(String displayName);

    @Nullable2 String getEmail();

    boolean isLoggedIn();

    @NonNull2 String encodeForUrl(@NonNull2 String arg);

    boolean isVerified();

    boolean isSyncEnabled();

    @Nullable2 String getAuthHeader(@Nullable2 String args, @NonNull2 String authScheme);

    ProxyEndpoint[] getAllServers();

    @Nullable2 ProxyEndpoint getDefaultServer();

    @Nullable2 String getPhoneNumber();

    @Nullable2 String getSessionKey();

    @Nullable2 String buildUrl(String path, String query, int build);

    @Nullable2 String getCredential();

    @Nullable2 String getToken();

    boolean isActive();

    boolean isDefault();

    boolean isCustom();

    @Nullable2 String getHost2();

    @Nullable2 String getPath();

    @Nullable2 String getScheme();

    boolean hasCertificate();

    @Nullable2
    ProxyEndpoint[] getProxies();

    void fetchRemote(@Nullable2 String apiUrl, @Nullable2 ErrorCallback listener);

    @Nullable2 String getBaseUrl();

    @Nullable2
    ProxyEndpoint[] getFallbacks();

    @Nullable2 String getCountry();

    @Nullable2 String resolveAddress(@NonNull2 String address, @NonNull2 String name);

    @Nullable2 int[] getPorts();

    boolean needsUpdate();

    /**
     * ParsedTokens.parse returns null when the input holds no list item, so callers must check its
     * result before passing it here.
     */
    void applyTokens(ParsedTokens tokens);

    int getVersion();

    @Nullable2 String getLocalized(@NonNull2 String prefKey);
}
