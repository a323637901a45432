/*
 * Process-wide network settings kept in static fields. The setters keep timeouts within bounds,
 * and the helpers build the service URLs.
 */
package app.chat;

import androidx.annotation.Nullable;

import app.profile.AlertsOptions;
import app.ui.ProxyEndpoint;

import java.util.List;

public final class NetworkConfig {

	private static String hostName = "";
	private static String appVersion = "";
	private static ProxyEndpoint[] servers;

	private static int sendTimeout = 230 * 1000;
	private static int receiveTimeout = 230 * 1000;
	private static int connectTimeout = 30 * 1000;
	private static int pingTimeout = 30 * 1000;

	@Nullable
	public static String getHostName() {
		return hostName;
	}

	public static void setHostName(@Nullable String value) {
		hostName = value;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static void setAppVersion(String value) {
		appVersion = value;
	}

	public static ProxyEndpoint[] getServers() {
		return servers;
	}

	public static void setServers(@Nullable List<ProxyEndpoint> value) {
		// An empty list is stored as null, so getServers returns null rather than an empty array.
		servers = ((value == null) || value.isEmpty()) ? null : value.toArray(new ProxyEndpoint[0]);
	}

	public static int getSendTimeout() {
		return sendTimeout;
	}

	public static void setSendTimeout(int value) {
		// Clamped to 30 to 600 seconds in milliseconds: 5000 becomes 30000 and 900000 becomes
		// 600000. The other three timeout setters use the same bounds.
		sendTimeout = Math.min(Math.max(value, 30 * 1000), 600 * 1000);
	}

	public static int getReceiveTimeout() {
		return receiveTimeout;
	}

	public static void setReceiveTimeout(int value) {
		receiveTimeout = Math.min(Math.max(value, 30 * 1000), 600 * 1000);
	}

	public static int getConnectTimeout() {
		return connectTimeout;
	}

	public static void setConnectTimeout(int value) {
		connectTimeout = Math.min(Math.max(value, 30 * 1000), 600 * 1000);
	}

	public static int getPingTimeout() {
		return pingTimeout;
	}

	public static void setPingTimeout(int value) {
		pingTimeout = Math.min(Math.max(value, 30 * 1000), 600 * 1000);
	}

	public static String buildCredentialsUrl(String token, String tenantId) {
		// token is placed as the host part and tenantId as a path segment, neither of them
		// encoded.
		return "https://" + token + "/app/aso" + "/" + tenantId + "/credentials";
	}

	public static String buildChannelNamesUrl(String name) {
		return "https://i.chat.example/channels-names?iskey=true&channels=" + AlertsOptions.encodeUrl(name);
	}

	public static String buildCheckUrl() {
		// The current time in milliseconds is the query, so each call yields a different URL.
		return "https://a.chat.example/check?" + System.currentTimeMillis();
	}
}
