/*
 * Implements ProfileSettings as a stateless singleton: every member except getLanguage passes this
 * object as receiver to a SettingsDefaults function and returns its result, either directly or,
 * for applyInterceptor, through normalizeServer. All behavior therefore lives in SettingsDefaults,
 * and this object only fixes which function answers which call. The pairing does not follow the
 * names (getVersion is answered by getPriority, getCountry by getTheme, while getReportUrl uses
 * SettingsDefaults.getCountry), so check this table before assuming which routine runs.
 * getLanguage alone answers with a fixed null.
 */
package app.util2

import app.ui.ErrorCallback
import app.ui.ParsedTokens
import app.ui.ProxyEndpoint

/**
 * Delegating implementation
 */
object DelegatingSettings : ProfileSettings {

	override fun getHost2(): String? =
			SettingsDefaults.getSubtitle(this)

	override fun getLocalized(key: String): String? {
		return SettingsDefaults.lookupValue(this, key)
	}

	override fun getVersion(): Int =
			SettingsDefaults.getPriority(this)

	override fun getPorts(): IntArray? =
			SettingsDefaults.getColors(this)

	override fun isActive(): Boolean =
			SettingsDefaults.isMuted(this)

	override fun hasCertificate(): Boolean =
			SettingsDefaults.isSecure(this)

	override fun isDefault(): Boolean =
			SettingsDefaults.isBlocked(this)

	override fun getPath(): String? =
			SettingsDefaults.getAvatar(this)

	/**
	 * Host, path and port go through unchanged, nulls included; any null or port range handling
	 * belongs to SettingsDefaults.buildKey.
	 */
	override fun buildUrl(host: String?, path: String?, port: Int): String? {
		return SettingsDefaults.buildKey(this, host, path, port)
	}

	override fun resolveAddress(host: String, path: String): String? =
			SettingsDefaults.joinKeys(this, host, path)
	override fun getCountry(): String? =
			SettingsDefaults.getTheme(this)

	override fun getPrivacyUrl(): String? =
			SettingsDefaults.getMembers(this)


	override fun encodeForUrl(name: String): String =
			SettingsDefaults.normalizeName(this, name)

	override fun getServers(): Array<ProxyEndpoint>? =
			SettingsDefaults.getChannels(this)

	override fun getUserName(): String? =
			SettingsDefaults.getTitle(this)


	override fun getDefaultServer(): ProxyEndpoint? =
			SettingsDefaults.getPrimaryContact(this)

	override fun getPassword(): String? =
			SettingsDefaults.getSecret(this)

	override fun getToken(): String? =
			SettingsDefaults.getStatus(this)

	override fun isSyncEnabled(): Boolean =
			SettingsDefaults.isVerified(this)

	override fun getProxies(): Array<ProxyEndpoint>? =
			SettingsDefaults.getContactList(this)

	override fun getSessionKey(): String? =
			SettingsDefaults.getSessionId(this)

	override fun isCustom(): Boolean =
			SettingsDefaults.isPinned(this)

	/**
	 * authToken may be null and is handed to resolveAlias as is.
	 */
	override fun getDisplayName(authToken: String?): String? =
			SettingsDefaults.resolveAlias(this, authToken)
	override fun needsUpdate(): Boolean =
			SettingsDefaults.isOnline(this)

	override fun getAuthHeader(name: String?, value: String): String? =
			SettingsDefaults.formatLabel(this, name, value)
	override fun getPhoneNumber(): String? =
			SettingsDefaults.getLocale(this)

	override fun getScheme(): String? =
			SettingsDefaults.getRegion(this)

	/**
	 * This object keeps no fields, so the value is held, if at all, by SettingsDefaults.setRegion;
	 * getScheme reads it back through SettingsDefaults.getRegion.
	 */
	override fun setUserId(userId: String?) =
			SettingsDefaults.setRegion(this, userId)

	/**
	 * Forwards url and errorCallback unchanged to SettingsDefaults.reportError and returns its
	 * result.
	 */
	override fun fetchRemote(url: String?, errorCallback: ErrorCallback?) =
			SettingsDefaults.reportError(this, url, errorCallback)
	override fun isVerified(): Boolean =
			SettingsDefaults.isAutoConnect(this)

	override fun isLoggedIn(): Boolean =
			SettingsDefaults.isReady(this)

	override fun getReportUrl(): String? =
			SettingsDefaults.getCountry(this)

	override fun getBaseUrl(): String? =
			SettingsDefaults.getServerUrl(this)

	override fun applyTokens(tokens: ParsedTokens?) =
			SettingsDefaults.applyChange(this, tokens)
	override fun getAllServers(): Array<ProxyEndpoint>? =
			SettingsDefaults.getContacts(this)

	override fun normalizeServer(server: ProxyEndpoint): ProxyEndpoint {
		return SettingsDefaults.applyInterceptor(this, server)
	}

	/**
	 * Delegates to normalizeServer rather than to SettingsDefaults directly, so both names share
	 * one code path and always agree.
	 */
	override fun applyInterceptor(server: ProxyEndpoint): ProxyEndpoint = normalizeServer(server)

	/**
	 * No settings, so no language either.
	 */
	override fun getLanguage(): String? = null

	override fun getFallbacks(): Array<ProxyEndpoint>? =
			SettingsDefaults.getAliases(this)

}
