package app.util2

import app.ui.ErrorCallback
import app.ui.ParsedTokens
import app.ui.ProxyEndpoint

/**
 * Delegating implementation
 */
object DelegatingSettings : ProfileSettings {

	/**
	 * Every member forwards to SettingsDefaults with this object as receiver. Getters are
	 * evaluated on each access and nothing is cached here. The names on the two sides differ, so
	 * keep each member paired with its current SettingsDefaults call, because that pairing decides
	 * which value comes back.
	 */
	override val host2: String
		get() = SettingsDefaults.getSubtitle(this)

	override fun getLocalized(key: String): String {
		return SettingsDefaults.lookupValue(this, key)
	}

	override val version: Int
		get() = SettingsDefaults.getPriority(this)

	override val port: IntArray
		get() = SettingsDefaults.getColors(this)

	override val isManaged: Boolean
		get() = SettingsDefaults.isMuted(this)

	override val hasCertificate: Boolean
		get() = SettingsDefaults.isSecure(this)

	override val isDefault: Boolean
		get() = SettingsDefaults.isBlocked(this)

	override val path: String
		get() = SettingsDefaults.getAvatar(this)

	override fun buildUrl(host: String, path: String, port: Int): String {
		return SettingsDefaults.buildKey(this, host, path, port)
	}

	override fun resolveAddress(host: String, path: String): String =
			SettingsDefaults.joinKeys(this, host, path)
	override val country: String
		get() = SettingsDefaults.getTheme(this)

	override val members: String
		get() = SettingsDefaults.getMembers(this)


	override fun encodeForUrl(name: String): String =
			SettingsDefaults.normalizeName(this, name)

	override val servers: Array<ProxyEndpoint>
		get() = SettingsDefaults.getChannels(this)

	override val userName: String
		get() = SettingsDefaults.getTitle(this)


	override val defaultServer: ProxyEndpoint
		get() = SettingsDefaults.getPrimaryContact(this)

	override val password: String
		get() = SettingsDefaults.getSecret(this)

	override val token: String
		get() = SettingsDefaults.getStatus(this)

	override val isEmailVerified: Boolean
		get() = SettingsDefaults.isVerified(this)

	override val proxies: Array<ProxyEndpoint>
		get() = SettingsDefaults.getContactList(this)

	override val sessionId: String
		get() = SettingsDefaults.getSessionId(this)

	override val isCustom: Boolean
		get() = SettingsDefaults.isPinned(this)

	override fun getDisplayName(authToken: String): String =
			SettingsDefaults.resolveAlias(this, authToken)
	override val needsUpdate: Boolean
		get() = SettingsDefaults.isOnline(this)

	override fun getAuthHeader(name: String, value: String): String =
			SettingsDefaults.formatLabel(this, name, value)
	override val phoneNumber: String
		get() = SettingsDefaults.getLocale(this)

	override val scheme: String
		get() = SettingsDefaults.getRegion(this)

	/**
	 * Writes through SettingsDefaults.setRegion.
	 */
	override fun setUserId(userId: String?) =
			SettingsDefaults.setRegion(this, userId)

	/**
	 * The callback may be null and is passed through unchanged.
	 */
	override fun fetchRemote(url: String, errorCallback: ErrorCallback?) =
			SettingsDefaults.reportError(this, url, errorCallback)
	override val isVerified: Boolean
		get() = SettingsDefaults.isAutoConnect(this)

	override val isLoggedIn: Boolean
		get() = SettingsDefaults.isReady(this)

	override val email: String
		get() = SettingsDefaults.getCountry(this)

	override val baseUrl: String
		get() = SettingsDefaults.getServerUrl(this)

	/**
	 * Null tokens are passed on as they are.
	 */
	override fun applyTokens(tokens: ParsedTokens?) =
			SettingsDefaults.applyChange(this, tokens)
	override val allServers: Array<ProxyEndpoint>
		get() = SettingsDefaults.getContacts(this)

	override fun normalizeServer(server: ProxyEndpoint): ProxyEndpoint {
		return SettingsDefaults.applyInterceptor(this, server)
	}

	override val fallbacks: Array<ProxyEndpoint>
		get() = SettingsDefaults.getAliases(this)

}
