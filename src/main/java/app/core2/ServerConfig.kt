/*
 * Parses a server configuration from JSON and answers BuiltInServerConfig's host, port and URL
 * queries from it. The constructor and the download path both pass a JSONObject to loadConfig,
 * which fills the fields and sets isWorkNetwork. That flag picks default ports and whether URLs go
 * through UrlUtils.resolveUrl with the backup web URL. Backup hosts from applyTokens live in the
 * companion and are shared by all instances. fetchRemote downloads a config, and if the download
 * fails on a work network, it retries once on a host whose known domain is swapped.
 */
package app.core2

import app.chat.AlternateConfigFetcher
import app.chat.Log2
import app.connection.HttpClient
import app.connection.Network
import app.connection.TransferCallback
import app.core.DeviceInfo
import app.core.StringUtils as CoreStringUtils
import app.core.UrlUtils
import app.ui.ErrorCallback
import app.ui.ParsedTokens
import app.ui.ProxyEndpoint
import app.util2.JsonUtils
import app.util2.ListUtils
import app.util2.StringUtils
import org.apache.commons.validator.routines.InetAddressValidator
import org.json.JSONException
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import team.TeamServer

class ServerConfig(config: String?, builtIn: Boolean) : BuiltInServerConfig() {

    /**
     * An empty URI is rejected with a validation error before any network work. isWorkNetwork is
     * set from the URI's host first because handleDownloadFailure reads it to decide on the
     * alternate retry; a successful load then overwrites it.
     */
    override fun fetchRemote(uri: String?, callback: ErrorCallback?) {
        if (ImageUtils.isEmpty(uri)) {
            reportResult(callback, ErrorCallback.ErrorType.ERROR_VALIDATION)
            return
        }

        isWorkNetwork = isKnownDomain(uri)
        downloadConfig(uri!!, callback, true, true, this)
    }

    override fun isVerified(): Boolean {
        return isWorkNetwork
    }

    override fun isSyncEnabled(): Boolean {
        return ImageUtils.isEmpty(realm)
    }

    override fun getVersion(): Int {
        return AppState.getConfig().passwordsMinLengthEntry().value
    }

    override fun hasCertificate(): Boolean {
        return useAuthTokens
    }

    override fun needsUpdate(): Boolean {
        return useAlternateDomain
    }

    /**
     * An endpoint without a valid port is copied and given 443 on a work network or 8443
     * otherwise, so the caller's object is left unchanged.
     */
    override fun normalizeServer(server: ProxyEndpoint): ProxyEndpoint {
        if (!server.hasValidPort()) {
            val copy = ProxyEndpoint(server)
            copy.setPort(if (isWorkNetwork) 443 else 8443)
            return copy
        }

        return server
    }

    override fun getToken(): String? {
        return StringUtils.extractDomain(webHost)
    }

    /**
     * Writes the companion's backup fields, so the change applies to every instance; null tokens
     * clear all of them.
     */
    override fun applyTokens(tokens: ParsedTokens?) {
        backupLoginHost = tokens?.current()
        backupWebAddr = tokens?.getUserKey()
        // An address that does not parse keeps its text in backupWebAddr but leaves backupWebUrl
        // null, which is what getAuthHeader's rebuild branch checks for.
        backupWebUrl = if (backupWebAddr != null) {
            try {
                URL(backupWebAddr)
            } catch (_: MalformedURLException) {
                null
            }
        } else {
            null
        }

        backupProfileHost = tokens?.getPathKey()
        backupContentAddr = tokens?.getContactKey()

        if (tokens == null) {
            Log2.logInfo("Resetting backup servers")
        } else {
            Log2.logInfo("Setting backup servers: login host [" + backupLoginHost + "], web addr [" + backupWebAddr + "], profile host [" + backupProfileHost + "], content addr [" + backupContentAddr + "]")
        }
    }

    override fun isActive(): Boolean {
        return !ImageUtils.isEmpty(network)
    }

    override fun getPorts(): IntArray {
        return defaultPorts
    }

    /**
     * Only a work network with a backup login host yields servers here, as a single endpoint built
     * from that host.
     */
    override fun getAllServers(): Array<ProxyEndpoint>? {
        if (isWorkNetwork) {
            val backupLogin = backupLoginHost
            if (backupLogin != null) {
                return arrayOf(BuiltInServerConfig.createServer(backupLogin))
            }
        }

        return null
    }

    override fun getScheme(): String? {
        return if (isWorkNetwork) UrlUtils.resolveUrl(webHost, backupWebUrl) else webHost
    }

    override fun getPath(): String? {
        return webHost
    }

    /**
     * Takes the first non-empty host among the backup profile host, customHost and
     * profiles.legacyhost.example, and sets port 443 when it gives no valid port.
     */
    override fun getDefaultServer(): ProxyEndpoint {
        var profileHost = backupProfileHost
        if (ImageUtils.isEmpty(profileHost)) {
            profileHost = customHost
        }

        var server = profileHost
        if (ImageUtils.isEmpty(server)) {
            server = "profiles.legacyhost.example"
        }

        val serverObj = ProxyEndpoint(server, false)
        if (!serverObj.hasValidPort()) {
            serverObj.setPort(443)
        }

        return serverObj
    }

    override fun getFallbacks(): Array<ProxyEndpoint>? {
        return loginServers
    }

    override fun getHost2(): String? {
        return network
    }

    override fun encodeForUrl(encoded: String): String {
        return "@worknet:" + network + ":" + encoded
    }

    /**
     * An alternate domain always gets the apphost support page. Otherwise the workhost support
     * page is used, resolved against the backup web URL on a work network.
     */
    override fun getPassword(): String? {
        if (useAlternateDomain) {
            return "https://support.apphost.example/"
        }

        return if (isWorkNetwork) UrlUtils.resolveUrl("https://support.workhost.example/", backupWebUrl) else "https://support.workhost.example/"
    }

    override fun getCountry(): String? {
        return realm
    }

    override fun isLoggedIn(): Boolean {
        return this.builtIn
    }

    /**
     * Returns a copy of the array so callers cannot replace its entries, though the ProxyEndpoint
     * objects inside are shared.
     */
    override fun getServers(): Array<ProxyEndpoint>? {
        return if (this.logins != null) logins!!.clone() else null
    }

    override fun getPhoneNumber(): String? {
        val number = "$webHost?forgot_password=1"
        return if (isWorkNetwork) UrlUtils.resolveUrl(number, backupWebUrl) else number
    }

    /**
     * With an alternate domain, this builds the team API invites URL, adding arg as a path segment
     * when given and the language as a query. Otherwise it returns webHost's user/invite page,
     * resolved against the backup web URL on a work network. A work network with no backup web URL
     * and a workhost webHost instead gets webHost with its host replaced by the network name, a
     * dot and the TeamServer web host, keeping protocol, port and file; if that fails, webHost
     * itself is used.
     */
    override fun getAuthHeader(arg: String?, lang: String): String? {
        if (this.useAlternateDomain) {
            var result = "https://" + TeamServer.getApiHost() + "/teams/" + network + "/invites"
            if (arg != null) {
                result += "/" + arg
            }

            return "$result?language=$lang"
        } else {
            if (this.isWorkNetwork && backupWebUrl == null) {
                var update = false

                if (this.webHost.contains("workhost.example")) {
                    update = true
                } else {
                    update = this.webHost.contains("beta.workhost.example")
                }

                if (update) {
                    val sb = StringBuilder()

                    var path: String? = null
                    val host = network + "." + TeamServer.getWebHost()
                    if (!webHost.isNullOrBlank()) {
                        if (host != null) {
                            try {
                                val url = URL(webHost)
                                val urlHost = url.getHost()
                                if (!urlHost.isNullOrBlank()) {
                                    path = URL(url.getProtocol(), host, url.getPort(), url.getFile()).toString()
                                }
                            } catch (_: MalformedURLException) {
                            }
                        }

                        if (path == null) {
                            path = webHost
                        }
                    }

                    sb.append(normalizeWebUrl(path)).append("user/invite")
                    return sb.toString()
                }
            }

            val base = normalizeWebUrl(if (isWorkNetwork) UrlUtils.resolveUrl(this.webHost, backupWebUrl) else this.webHost)
            return base + "user/invite"
        }
    }

    override fun getLocalized(lang: String): String? {
        return "https://" + TeamServer.getApiHost() + "/teams/" + network + "/aso" + "?language=" + lang
    }

    override fun getDisplayName(type: String): String? {
        return BuiltInServerConfig.buildUrl("https://content.apphost.example", backupContentAddr, "/consumerupsell/" + type)
    }

    override fun getUserName(): String? {
        return BuiltInServerConfig.buildUrl("https://content.apphost.example", backupContentAddr, "/bluetoothle/list")
    }

    /**
     * Starts from the content URL for the upsell JSON with arg, then appends deviceName
     * URL-encoded as UTF-8, so spaces become +, and theme as a plain integer.
     */
    override fun buildUrl(arg: String, deviceName: String, theme: Int): String {
        val builder = StringBuilder()
        builder.append(BuiltInServerConfig.buildContentUrl(backupContentAddr, "/consumerupsell/content.json", arg)).append("&").append("deviceName").append("=")
        builder.append(URLEncoder.encode(deviceName, "UTF-8")).append("&").append("theme").append("=")
        builder.append(theme)
        return builder.toString()
    }

    /**
     * The network parameter shadows the field: this.network names the team and the parameter is
     * the last segment, so team1 and x give /teams/team1/aso/x.
     */
    override fun resolveAddress(network: String, lang: String): String? {
        var result = "https://"
        result += TeamServer.getApiHost()
        result += "/teams/"
        result += this.network + "/aso" + "/" + network
        result += "?language=$lang"
        return result
    }

    companion object {

        @JvmStatic
        fun getDownloadUrl(config: String?): String? {
            // The file name is appended directly, so a base ending in a slash gives a proper path
            // and a base without one gets no slash added.
            return if (config == null) null else config + "download/android-servers.config"
        }

        /**
         * Decodes the downloaded chunks, parses them as JSON and loads the result into output,
         * returning true only when loading succeeds. Empty or invalid JSON leaves config null and
         * gives false, which callers treat as a failed download.
         */
        fun applyDownloadedConfig(arg: String, callback: ErrorCallback?, data: Array<ByteArray>, output: ServerConfig): Boolean {
            Log2.logInfo("(OEM) Downloaded config from $arg")

            var config: JSONObject? = null
            var result = false

            val configJson = CoreStringUtils.decodeToString(data)
            if (!ImageUtils.isEmpty(configJson)) {
                try {
                    config = JSONObject(configJson)
                } catch (_: JSONException) {
                }
            }

            if (config != null) {
                val configText = config.toString()
                if (ImageUtils.isEmpty(configText)) {
                    Log2.logError("(OEM) Config is empty")
                } else {
                    if (!output.loadConfig(config)) {
                        Log2.logError("(OEM) Failed to load the config")
                    } else {
                        Log2.logInfo("(OEM) Loaded config")
                        // Success reaches the callback through onError, carrying the loaded JSON
                        // text.
                        callback?.onError(configText)
                        result = true
                    }
                }
            }

            return result
        }

        @JvmStatic
        fun isShortName(arg: String?): Boolean {
            if (ImageUtils.isEmpty(arg)) {
                return false
            }
            if (arg!!.contains(".") || arg.contains("/")) {
                return false
            }

            if (arg.contains("://")) {
                return false
            }

            val count = StringUtils.countColons(arg)
            return if (count == 1) false else count <= 1
        }

        @JvmStatic
        fun isKnownDomain(arg: String?): Boolean {
            if (arg == null) {
                return false
            }

            try {
                var uri = arg.trim()
                if (!uri.contains("://")) {
                    uri = "http://$uri"
                }

                val host = URL(uri).getHost()
                if (host == null) {
                    return false
                }

                for (domain in knownDomains) {
                    if (StringUtils.indexOfIgnoreCase(host, domain) >= 0) {
                        return true
                    }
                }
            } catch (_: Throwable) {
            }

            return false
        }

        @JvmStatic
        fun normalizeWebUrl(arg: String?): String? {
            var arg = arg
            if (arg == null) {
                return null
            }

            arg = arg.trim()

            var host = StringUtils.normalizeHost(if (isShortName(arg)) "$arg.workhost.example" else arg)
            if (host == null) {
                return null
            }

            var url: URL? = null
            val noScheme = !host!!.contains("://")

            try {
                if (noScheme) {
                    host = "http://$host"
                }
                url = URL(host)
                if (noScheme) {
                    arg = url.getHost()
                    if (ImageUtils.isEmpty(arg)) {
                        return null
                    }
                    var scheme = "http"
                    // A host that InetAddressValidator accepts as an IPv4 or IPv6 literal, checked
                    // after stripBrackets, keeps http; any other host gets https.
                    if (!InetAddressValidator().isValid(StringUtils.stripBrackets(arg))) {
                        scheme = "https"
                    }
                    url = URL(scheme, arg, url!!.getPort(), url.getFile())
                }

                host = url.toString()
            } catch (_: Throwable) {
                return null
            }

            // Callers such as getAuthHeader append path pieces like user/invite directly, relying
            // on this trailing slash.
            if (!host.endsWith("/")) {
                host = "$host/"
            }

            return host
        }

        /**
         * On the first attempt for a work network, this fetches an alternate config to learn a
         * fallback domain and restarts the download on the rewritten host. It returns true only
         * when that retry was started, leaving the retry to report the outcome; false tells the
         * caller to report a network error.
         */
        fun handleDownloadFailure(arg: String, callback: ErrorCallback?, code: Int, err: String?, https: Boolean, supportFail: Boolean, output: ServerConfig): Boolean {
            var supportFail = supportFail
            Log2.logError("(OEM) Failed to download config from $arg ($code; $err)")

            if (supportFail && output.isWorkNetwork) {
                // The retry is passed supportFail false, so a second failure does not chain
                // another alternate attempt.
                supportFail = false
                Log2.logInfo("(OEM) Trying to download alternate config")

                var alternateUrl: String? = null
                val alternate = AlternateConfigFetcher.fetch(output, null)
                if (alternate == null) {
                    Log2.logError("(OEM) Failed to get alternate config")
                } else {
                    Log2.logInfo("(OEM) Downloaded alternate config")

                    val fallback = alternate.getDomainKey()
                    if (fallback == null) {
                        Log2.logError("(OEM) Alternate config does not contain the domain name")
                    } else {
                        if (!ImageUtils.isEmpty(arg) && !ImageUtils.isEmpty(fallback)) {
                            var url: URL? = null
                            try {
                                url = URL(arg)
                            } catch (_: Throwable) {
                            }

                            val host = url?.getHost()
                            var newHost: String? = null
                            if (host != null) {
                                for (domain in knownDomains) {
                                    // Known domains that compareText reports equal to the fallback
                                    // are skipped, so the host only moves onto a different domain.
                                    if (StringUtils.compareText(domain, fallback) == 0) {
                                        continue
                                    }

                                    val startIndex = StringUtils.indexOfIgnoreCase(host, domain)
                                    if (startIndex < 0) {
                                        continue
                                    }

                                    // Only the first match is replaced: config.workhost.example
                                    // with fallback workhost2.example, matched at index 7, becomes
                                    // config.workhost2.example.
                                    newHost = host.substring(0, startIndex) + fallback + host.substring(startIndex + domain.length)
                                    break
                                }
                            }

                            if (newHost != null) {
                                try {
                                    alternateUrl = URL(url!!.getProtocol(), newHost, url.getPort(), url.getFile()).toString()
                                } catch (_: Throwable) {
                                }
                            }
                        }

                        if (alternateUrl != null) {
                            downloadConfig(alternateUrl, callback, true, supportFail, output)
                            return true
                        }
                    }
                }
            }

            return false
        }

        /**
         * Issues one GET for the config. An error goes to handleDownloadFailure, and data that
         * fails to load is treated as a failure with code -1; in both cases a network error is
         * reported only when no alternate retry was started.
         */
        private fun downloadConfig(url: String, callback: ErrorCallback?, https: Boolean, supportFail: Boolean, output: ServerConfig) {
            val client = HttpClient()

            client.setLimit(30000)
            client.register(object : TransferCallback {
                override fun onError(network: Network?, code: Int, err: String?) {
                    if (!handleDownloadFailure(url, callback, code, err, https, supportFail, output)) {
                        reportResult(callback, ErrorCallback.ErrorType.ERROR_NETWORK)
                    }
                }

                override fun onData(network: Network?, data: Array<out ByteArray>?) {
                    if (!applyDownloadedConfig(url, callback, arrayOf(*(data ?: emptyArray())), output)) {
                        if (!handleDownloadFailure(url, callback, -1, "invalid data", https, supportFail, output)) {
                            reportResult(callback, ErrorCallback.ErrorType.ERROR_NETWORK)
                        }
                    }
                }
            })

            Log2.logInfo("(OEM) Downloading config $url")
            client.get(url, DeviceInfo.buildUserAgent(), true, true, null)
        }

        /**
         * Domains that mark a work network, both as a config's domain in loadConfig and inside a
         * host in isKnownDomain; handleDownloadFailure swaps these out.
         */
        private val knownDomains = arrayOf("workhost.example", "legacyhost.example", "oldhost.example", "workhost2.example", "apphost2.example")
        /**
         * A config domain containing one of these sets useAlternateDomain, which moves invite and
         * support links to the team API and apphost addresses.
         */
        private val alternateDomains = arrayOf("workhost2.example", "apphost2.example")

        private var backupLoginHost: String? = null
        private var backupWebAddr: String? = null
        private var backupWebUrl: URL? = null
        private var backupProfileHost: String? = null
        private var backupContentAddr: String? = null

        /**
         * getPorts returns this array itself, so a write into it changes the ports for every
         * instance.
         */
        private val defaultPorts = intArrayOf(28225, 443, 110, 1080)
    }

    private val builtIn: Boolean
    private var useAuthTokens = false
    private var realm: String? = null
    private var logins: Array<ProxyEndpoint>? = null
    /**
     * Set both by fetchRemote from the URI host and by loadConfig from the config, with the later
     * call winning.
     */
    private var isWorkNetwork = false
    private var useAlternateDomain = false
    private var network = ""
    private var webHost = ""

    /**
     * An unparsable config string leaves data null, so loadConfig returns false; the outcome is
     * logged only for built-in configs.
     */
    init {
        this.builtIn = builtIn

        var data: JSONObject? = null

        if (!ImageUtils.isEmpty(config)) {
            try {
                data = JSONObject(config)
            } catch (_: JSONException) {
            }
        }

        val result = loadConfig(data)
        if (builtIn) {
            if (result) {
                Log2.logInfo("(OEM) Loaded built-in config")
            } else {
                Log2.logError("(OEM) Failed to load a built-in config")
            }
        }
    }

    /**
     * Overwrites every config field on each call, so loading a downloaded config replaces what the
     * constructor set. It returns true only when network is non-empty and a logins list was found.
     */
    private fun loadConfig(arg: JSONObject?): Boolean {
        if (arg == null) {
            return false
        }

        webHost = normalizeWebUrl(arg.optString("web", "")) ?: ""
        loginServers = JsonUtils.parseEndpoints(arg, "supernodes")
        network = arg.optString("network", "")
        useAuthTokens = arg.optBoolean("use_auth_tokens", false)

        if (arg.has("realm")) {
            realm = arg.optString("realm")
        } else {
            realm = null
        }

        val domain = arg.optString("domain")
        useAlternateDomain = false

        if (domain != null) {
            for (alt in alternateDomains) {
                if (StringUtils.indexOfIgnoreCase(domain, alt) >= 0) {
                    useAlternateDomain = true
                    break
                }
            }
        }

        // With no realm and a domain listed in knownDomains, the config counts as a work network
        // and realm is set empty; otherwise RealmChecker decides from the realm.
        if (realm == null && ListUtils.indexOfString(knownDomains, domain) > -1) {
            realm = ""
            isWorkNetwork = true
        } else {
            isWorkNetwork = RealmChecker.isWorkRealm(realm)
        }

        var used = isWorkNetwork

        // When no logins list is given, a single login string that has a host becomes a
        // one-element list.
        var list = JsonUtils.parseEndpoints(arg, "logins")
        if (list == null) {
            val login = arg.optString("login", "")
            if (login.length > 0) {
                val loginServer = ProxyEndpoint(login, false)
                if (loginServer.hasHost()) {
                    list = arrayOf(loginServer)
                }
            }
        }

        if (list != null) {
            for (server in list) {
                if (!server.hasValidPort()) {
                    // Missing ports default to 443 on a work network and 8443 otherwise, the same
                    // rule normalizeServer applies later.
                    server.setPort(if (used) 443 else 8443)
                }
            }
        }

        logins = list

        return !ImageUtils.isEmpty(network) && logins != null
    }
}
