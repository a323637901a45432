/*
 * Declares the account profile settings: credentials and auth header, server, proxy and fallback
 * endpoints, ports, locale, URLs, and status flags such as logged-in or verified. It extends
 * AccountSettings with remote fetching, token application and URL encoding. Only hideFullName has
 * a body.
 */
package app.util2;

import app.chat.ConstantEntry;
import app.settings2.SettingEntry;
import app.ui.AccountSettings;
import app.ui.ErrorCallback;
import app.ui.ParsedTokens;
import app.ui.ProxyEndpoint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ProfileSettings extends AccountSettings {
    void applyTokens(ParsedTokens tokens);

    void fetchRemote(@Nullable String url, ErrorCallback onError);
    boolean needsUpdate();

    boolean hasCertificate();
    ProxyEndpoint applyInterceptor(@NonNull ProxyEndpoint server);
    int getVersion();
    boolean isDefault();

    /**
     * Whether the user's full name is hidden from others; shown unless the settings say so.
     */
    @NonNull
    default SettingEntry<Boolean> hideFullName() {
        // An implementation that does not override this gets a new ConstantEntry holding false on
        // every call.
        return new ConstantEntry<>(false);
    }
    boolean isActive();
    boolean isSyncEnabled();

    String getAuthHeader(@Nullable String userName, @NonNull String password);

    void setUserId(@Nullable String userId);
    String getBaseUrl();
    String getSessionKey();
    String getUserName();
    String getPassword();
    String getDisplayName(String defaultUserId);
    String getReportUrl();
    String getScheme();
    String getHost2();
    String getPath();
    String getCountry();
    String getLanguage();

    String resolveAddress(@NonNull String userId, @NonNull String domain);

    String buildUrl(String scheme, String host, int port);
    String getToken();

    ProxyEndpoint[] getProxies();
    ProxyEndpoint[] getFallbacks();
    int[] getPorts();
    ProxyEndpoint[] getServers();
    ProxyEndpoint[] getAllServers();
    ProxyEndpoint getDefaultServer();
    boolean isCustom();
    boolean isVerified();
    boolean isLoggedIn();
    String getLocalized(@NonNull String key);
    String getPhoneNumber();

    @NonNull
    String encodeForUrl(@NonNull String value);
}
