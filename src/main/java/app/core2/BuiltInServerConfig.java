/*
 * Supplies server endpoints, ports and content, search and web page URLs for a profile. Each value
 * comes from a fixed built-in host unless applyTokens has stored an override host. Those overrides
 * sit in static fields, so every instance shares them. The static URL builders pass a built-in
 * base and the matching override to buildUrl, then add query parameters. Login endpoints come from
 * getAllServers, or from getServers when no login host is known, and leave through getProxies;
 * createServer fills in port 443 whenever a parsed endpoint has no valid port.
 */
package app.core2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.Log2;
import app.core.UrlUtils;
import app.profile.AlertsOptions;
import app.ui.ErrorCallback;
import app.ui.ParsedTokens;
import app.ui.ProxyEndpoint;
import app.util2.ProfileSettings;
import app.util2.SettingsDefaults;
import app.util2.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class BuiltInServerConfig implements ProfileSettings {

	/**
	 * Returned as-is by getPorts, so every caller gets this same array.
	 */
	private static final int[] defaultPorts = {443, 28225, 80};

	/**
	 * Override hosts, all written together by applyTokens; a null or empty value makes the
	 * builders fall back to their built-in host.
	 */
	private static String contentHost;
	private static String searchHost;
	private static String profileHost;
	private static String loginHost;
	private static String webAddress;
	private static String reputationHost;
	/**
	 * Set through setUserId; getDefaultServer uses it only when there is no profile host override.
	 */
	protected String customHost;
	/**
	 * This class only ever assigns an empty array here, and getFallbacks returns it.
	 */
	protected ProxyEndpoint[] loginServers = new ProxyEndpoint[0];

	private static URL webUrl;

	public BuiltInServerConfig() {
	}

	@Override
	public int getVersion() {
		return 4;
	}

	@Override
	public ProxyEndpoint[] getServers() {
		return new ProxyEndpoint[] { createServer("login.pushtalk.example"),
			createServer("login6.pushtalk.example") };
	}

	protected static String buildUrl(String base, String override, String path) {
		StringBuilder sb = new StringBuilder();
		if (ImageUtils.isEmpty(override)) {
			override = base;
		}
		int p = override.indexOf("://");
		if (p < 0) {
			sb.append("http://");
		}
		sb.append(override);
		if (path != null && (p < 0 ? override.indexOf("/", 0) : override.indexOf("/", p + 3)) < 0) {
			sb.append(path);
		} else if (!override.endsWith("/")) {
			sb.append("/");
		}
		return sb.toString();
	}

	/**
	 * Builds a new endpoint from url and sets port 443 when the parsed port is not valid.
	 */
	public static ProxyEndpoint createServer(String url) {
		ProxyEndpoint si = new ProxyEndpoint(url, false);
		if (!si.hasValidPort()) {
			si.setPort(443);
		}
		return si;
	}

	@NonNull
	@Override
	public ProxyEndpoint normalizeServer(@NonNull ProxyEndpoint si) {
		// The argument is never changed: an endpoint with a valid port comes back as the same
		// object, and any other is copied and given port 443.
		if (si.hasValidPort()) {
			return si;
		}
		ProxyEndpoint nsi = new ProxyEndpoint(si);
		nsi.setPort(443);
		return nsi;
	}

	@Override
	public ProxyEndpoint applyInterceptor(@NonNull ProxyEndpoint server) {
		return normalizeServer(server);
	}

	/**
	 * The server config names no language.
	 */
	@Override
	public String getLanguage() {
		return null;
	}

	/**
	 * Always ends with a "lang" query parameter, which is "en" when lang is empty; lang "de"
	 * appends "?lang=de" to the built URL.
	 */
	protected static String buildContentUrl(String base, String path, String lang) {
		String url = buildUrl("https://content.walkie.example", base, path);
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("?");
		sb.append("lang");
		sb.append("=");
		sb.append(ImageUtils.isEmpty(lang) ? "en" : lang);
		return sb.toString();
	}

	public static String getCategoriesUrl(String lang) {
		return buildContentUrl(contentHost, "/categories/list", lang);
	}

	public static String getLanguagesUrl(String lang) {
		return buildContentUrl(contentHost, "/languages/list", lang);
	}

	public static String buildChannelSearchUrl(String host, String query) {
		// An empty host falls back to searchHost, and buildUrl falls back again to the built-in
		// search host if that is empty too. A null query is sent as an empty name.
		if (ImageUtils.isEmpty(host)) {
			host = searchHost;
		}
		StringBuilder builder = new StringBuilder(buildUrl("https://search.walkie.example", host, "/find_channels"));
		builder.append("?name=");
		builder.append(AlertsOptions.encodeUrl(query != null ? query : ""));
		builder.append("&get_online=true");
		builder.append("&get_thumbs=true");
		builder.append("&get_profile_ts=true");
		String lang = null;
		if (!ImageUtils.isEmpty(lang)) {
			builder.append("&language=");
			builder.append(lang);
		}
		return builder.toString();
	}

	public static String buildTrendingOrSuggestUrl(String host, String query, String[] languages, int type) {
		// Type 0 throws a NullPointerException. Type 1 builds the suggest URL with name and
		// languages, and any other type builds the trending URL with languages only. Languages are
		// joined with commas, or become "en" when null or empty, so {"de","fr"} yields
		// "languages=de,fr".
		if (type == 0) {
			throw null;
		}
		String langStr;
		if (ImageUtils.isEmpty(host)) {
			host = searchHost;
		}
		StringBuilder sb;
		String str;
		if (type - 1 == 0) {
			sb = new StringBuilder(buildUrl("https://search.walkie.example", host, "/suggest_query"));
			sb.append("?name=");
			if (query == null) {
				str = "";
			} else {
				str = query;
			}
			sb.append(AlertsOptions.encodeUrl(str));
			sb.append("&languages=");
			if (languages == null || languages.length == 0) {
				langStr = "en";
			} else {
				langStr = ImageUtils.joinStrings(languages, ",");
			}
			sb.append(langStr);
			return sb.toString();
		}
		sb = new StringBuilder(buildUrl("https://search.walkie.example", host, "/search_trending"));
		sb.append("?languages=");
		if (languages == null || languages.length == 0) {
			langStr = "en";
		} else {
			langStr = ImageUtils.joinStrings(languages, ",");
		}
		sb.append(langStr);
		return sb.toString();
	}

	@Override
	public String getDisplayName(String lang) {
		// Produces the content-host path "/consumerupsell/" followed by lang, with no query
		// string.
		StringBuilder sb = new StringBuilder();
		sb.append("/consumerupsell/");
		sb.append(lang);
		return buildUrl("https://content.walkie.example", contentHost, sb.toString());
	}

	@Override
	public final String getBaseUrl() {
		// Every "%lang%" in the address is replaced by the device language code from DeviceInfo2.
		String address = ImageUtils.isEmpty(webAddress) ? "https://walkie.example" : webAddress;
		String lang = DeviceInfo2.getLanguageCode();
		return StringUtils.replaceAll(address, "%lang%", lang);
	}

	@Override
	public void applyTokens(ParsedTokens k) {
		// A null k clears all six overrides, which sends every builder back to its built-in host.
		loginHost = k != null ? k.current() : null;
		webAddress = k != null ? k.getUserKey() : null;
		// Cleared first, so a missing or malformed web address leaves webUrl null instead of
		// keeping the previous parse.
		webUrl = null;
		if (webAddress != null) {
			try {
				webUrl = new URL(webAddress);
			} catch (MalformedURLException ignored) {
			}
		}
		profileHost = k != null ? k.getPathKey() : null;
		searchHost = k != null ? k.getSessionKey() : null;
		contentHost = k != null ? k.getContactKey() : null;
		reputationHost = k != null ? k.getResultKey() : null;
		if (k == null) {
			Log2.logInfo("Resetting backup servers");
		} else {
			Log2.logInfo("Setting backup servers: login host [" + loginHost + "], web addr [" + webAddress + "], profile host [" + profileHost + "], search addr [" + searchHost + "], content addr [" + contentHost + "], rep addr [" + reputationHost + "]");
		}
		// The backup login list is emptied on every call, whatever k holds.
		loginServers = new ProxyEndpoint[0];
	}

	protected static void reportResult(@Nullable ErrorCallback callback, @NonNull ErrorCallback.ErrorType error) {
		if (callback == null) {
			return;
		}
		callback.onErrorType(error);
	}

	@Override
	public void fetchRemote(@Nullable String email, @Nullable ErrorCallback callback) {
		// Only reports a validation error to the callback, if there is one.
		reportResult(callback, ErrorCallback.ErrorType.ERROR_VALIDATION);
	}

	@Override
	public final String getReportUrl() {
		// Each page getter passes a built-in page address and webUrl to UrlUtils.resolveUrl;
		// webUrl stays null unless applyTokens parsed a valid web address.
		return UrlUtils.resolveUrl("https://walkie.example/report/", webUrl);
	}

	@Override
	public final boolean isCustom() {
		return false;
	}

	@Override
	public final ProxyEndpoint[] getProxies() {
		// A known login host yields a one-element list; otherwise the two built-in login servers
		// are used.
		ProxyEndpoint[] fallbacks = getAllServers();
		if (fallbacks == null) {
			fallbacks = getServers();
		}
		return fallbacks;
	}

	@Override
	public int[] getPorts() {
		return defaultPorts;
	}

	@Override
	public final String getPrivacyUrl() {
		return UrlUtils.resolveUrl("https://walkie.example/privacy/", webUrl);
	}

	@Override
	public boolean isDefault() {
		return this instanceof ServerConfig;
	}

	@Override
	public final String getSessionKey() {
		return UrlUtils.resolveUrl("https://walkie.example/terms/", webUrl);
	}

	@Override
	public final void setUserId(@Nullable String host) {
		customHost = host;
	}

	@Override
	public boolean hasCertificate() {
		return true;
	}

	@Override
	public boolean needsUpdate() {
		return SettingsDefaults.isPinned(this);
	}

	@Override
	public String getCountry() {
		return "tls.walkie.example";
	}

	@Override
	public ProxyEndpoint getDefaultServer() {
		// Host order is profileHost, then customHost, then the built-in profile host; a missing or
		// invalid port becomes 443.
		String h =  "profiles.walkie.example";
		String url = profileHost;
		if (ImageUtils.isEmpty(url)) {
			url = customHost;
		}
		if (ImageUtils.isEmpty(url)) {
			url = h;
		}
		ProxyEndpoint endpoint = new ProxyEndpoint(url, false);
		if (!endpoint.hasValidPort()) {
			endpoint.setPort(443);
		}
		return endpoint;
	}

	@Override
	public String getUserName() {
		return buildUrl("https://content.walkie.example", contentHost, "/bluetoothle/list");
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@NonNull
	@Override
	public String encodeForUrl(@NonNull String value) {
		return value;
	}

	@Override
	public String getLocalized(String type) {
		return SettingsDefaults.lookupValue(this, type);
	}

	@Override
	public String getPassword() {
		return UrlUtils.resolveUrl("https://support.walkie.example/", webUrl);
	}

	@Override
	public String buildUrl(String language, String channel, int categoryId) {
		StringBuilder builder = new StringBuilder();
		// Builds the content.json URL with lang, then adds the deviceName parameter (the
		// URL-encoded channel) and the theme parameter; categoryId 3 adds "&theme=3".
		builder.append(buildContentUrl(contentHost, "/consumerupsell/content.json", language));
		builder.append("&").append("deviceName").append("=").append(channel != null ? AlertsOptions.encodeUrl(channel) : null);
		builder.append("&").append("theme").append("=").append(categoryId);
		return builder.toString();
	}

	@Override
	public String getToken() {
		return SettingsDefaults.getStatus(this);
	}

	@Override
	public ProxyEndpoint[] getFallbacks() {
		return loginServers;
	}

	@Override
	public String getAuthHeader(String countryCode, String password) {
		return SettingsDefaults.formatLabel(this, countryCode, password);
	}

	@Override
	public boolean isVerified() {
		return true;
	}

	@Override
	public ProxyEndpoint[] getAllServers() {
		// Returns null, not an empty array, when no login host is set; getProxies relies on that
		// to fall back to getServers.
		String host = loginHost;
		if (host != null) {
			return new ProxyEndpoint[] { createServer(host) };
		}
		return null;
	}

	@Override
	public String resolveAddress(String a2, String a3) {
		return SettingsDefaults.joinKeys(this, a2, a3);
	}

	@Override
	public String getPhoneNumber() {
		return UrlUtils.resolveUrl("https://walkie.example/forgot_password/", webUrl);
	}

	@Override
	public String getHost2() {
		return null;
	}

	@Override
	public boolean isLoggedIn() {
		return true;
	}

	@Override
	public String getScheme() {
		return UrlUtils.resolveUrl("https://walkie.example/", webUrl);
	}

	@Override
	public boolean isSyncEnabled() {
		return false;
	}
}
