/*
 * Turns incoming link URIs into account sign-ins, invitations or channel connections. The public
 * entry points classify a URI by host, scheme and path, then call handleAsoUri, routeSignIn or the
 * application's invitation and channel methods. Sign-in always flows routeSignIn → fetchAndSignIn
 * → CredentialsRequester → AuthController.signIn. routeSignIn may postpone this until the app is
 * ready, or relaunch the launch activity with the sign-in data as extras. Returned observables
 * either already hold true or come from the channel lookup; null means the link was not taken.
 */
package com.seldezo.client.dynamiclinks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.chat.CredentialsRequester
import app.chat.Log2
import app.chat.NetworkConfig
import app.connection.HttpClient
import app.connection.Network
import app.connection.TransferCallback
import app.core2.AppState
import app.core2.ImageUtils
import app.core2.ServerConfig
import app.core2.TimerManager
import app.profile.AlertsOptions
import app.signin.SignInContext
import app.signin.SignInMethod
import app.sort.LinkHandler
import app.ui.AppGlobals
import app.ui.CustomizationCallback
import app.ui.LoginMode
import account.session.AuthController
import accounts.ServiceKind
import com.seldezo.ui.MainActivity
import com.seldezo.ui.SeldezoBaseApplication
import scope.ApplicationScope
import javax.inject.Inject
import javax.inject.Provider
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.core.Observable
import team.TeamServer
import team.TeamWebUrls
import team.api.HostProvider

/**
 * Handles deep links.
 */
class DeepLinkHandler @Inject constructor(
	private val signInHandler: Provider<AuthController>,
	hostProvider: HostProvider
) : LinkHandler {
	/**
	 * Scheme, host and query-parameter names matched by openUri and handleUri. asoPath is also the
	 * path segment that marks sign-in links in handleAsoUri and handleUri.
	 */
	private val httpScheme = "http"
	private val seldezoMeHost = "share.example"
	private val seldezoScheme = "seldezo"
	private val acceptParam = "accept"
	private val asoPath = "aso"
	private val teamsPath = "teams"
	private val addChannelParam = "add_channel"
	private val sidParam = "sid"
	private val channelsPath = "channels"

	// Team ASO data
	private val baseUrl = "https://${(hostProvider as TeamWebUrls).host}/teams/"
	private val asoSegment = "/aso/"
	private val credentialsSuffix = "/credentials"
	private val configSuffix = "/config"

	/**
	 * Accepts any URI whose path contains an "aso" segment. The token is taken only from paths
	 * shaped /app/aso/<token>; for example, /app/aso/abc gives abc, while /x/aso leaves it null.
	 * Otherwise the callback gets a PARAMETERS failure and null is returned.
	 */
	private fun handleAsoUri(uri: Uri, activity: Activity?, credentialsUrl: String?, configUrl: String?,
		signInContext: SignInContext?, checkAppIsReady: Boolean, networkHost: String?, callback: CustomizationCallback?): Observable<Boolean>? {
		val pathSegments = uri.pathSegments

		var asoToken: String? = null
		if (pathSegments.size >= 3 && pathSegments[0] == "app" && pathSegments[1] == asoPath) {
			asoToken = pathSegments[2]
		}

		if (pathSegments.contains(asoPath)) {
			val host = networkHost ?: uri.host
			// A credentials URL passed in by the caller wins; openLink and handleLink pass the
			// link itself. The token is only used when the URL is built from the host.
			val credentials = credentialsUrl ?: NetworkConfig.buildCredentialsUrl(uri.host, asoToken)
			routeSignIn(host, activity, credentials, configUrl, signInContext, checkAppIsReady, callback)
			// The subject already holds true, so it only signals that sign-in was dispatched, not
			// that it succeeded.
			return BehaviorSubject.createDefault(true)
		} else {
			callback?.onFailure(CustomizationCallback.FetchError.PARAMETERS)
			return null
		}
	}

	/**
	 * Short host names are expanded first, so "acme" becomes "acme.work.example" when isShortName
	 * accepts it. Sign-in then takes one of three routes: deferred until the app is ready, handed
	 * to a relaunched launch activity, or run immediately.
	 */
	private fun routeSignIn(networkHost: String?, activity: Activity?, credentialsUrl: String, configUrl: String?,
		signInContext: SignInContext?, checkAppIsReady: Boolean, callback: CustomizationCallback?) {
		var host = networkHost
		if (ServerConfig.isShortName(host)) {
			host = "$host.work.example"
		}

		// The deferred block calls fetchAndSignIn directly, so the relaunch check and the activity
		// are never used on this route.
		if (!AppState.isReady()) {
			AppGlobals.logSink.debug("(DYNAMICLINKHANDLER) App not initialized")

			ApplicationScope.subscribeCode(175) {
				AppGlobals.logSink.debug("(DYNAMICLINKHANDLER) App initialized - signing in ASO now")

				fetchAndSignIn(host, configUrl, callback, signInContext, credentialsUrl)
			}

			return
		}

		// When the call comes from some activity other than MainActivity, the sign-in data travels
		// as intent extras and nothing signs in here. The callback reports success as soon as the
		// activity is started.
		if (checkAppIsReady && activity != null && activity !is MainActivity) {
			val intent = AppState.createLaunchIntent()
			// Kotlin's and/or run left to right: REORDER_TO_FRONT is cleared, then CLEAR_TOP is
			// set.
			intent.flags = intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT.inv() or Intent.FLAG_ACTIVITY_CLEAR_TOP
			intent.putExtra("com.seldezo.fromAso", true)
			intent.putExtra("com.seldezo.SignInInfo", signInContext)
			intent.putExtra("com.seldezo.networkUrl", host)
			intent.putExtra("com.seldezo.credentialsUrl", credentialsUrl)
			intent.putExtra("com.seldezo.configUrl", configUrl)
			activity.startActivity(intent)
			callback?.onSuccess()
			return
		}

		fetchAndSignIn(host, configUrl, callback, signInContext, credentialsUrl)
	}

	/**
	 * Fetches the account credentials from credentialsUrl and feeds them to AuthController.signIn
	 * in ADD_ACCOUNT mode. A logging callback is used when the caller supplied none, and a fetch
	 * error becomes a PARAMETERS failure.
	 */
	private fun fetchAndSignIn(networkUrl: String?, configUrl: String?, callback: CustomizationCallback?, signInContext: SignInContext?, credentialsUrl: String) {
		val credentialsRequester = CredentialsRequester(SeldezoBaseApplication.getInstance(), object: CredentialsRequester.CredentialsListener {
			override fun onCredentials(
				network: String,
				username: String,
				password: String?,
				token: String?,
				provider: ServiceKind?,
				host: String?,
				portString: String?
			) {
				// Logs network, username, host and port, but not the password or token.
				AppGlobals.logSink.info(StringBuilder().append("(ASO) Successfully fetched network credentials: ").append(network).append(" ").append(username).append(" ").append(host).append(" ").append(portString).toString())
				// The Provider is resolved only when credentials arrive; the safe call skips
				// sign-in if it yields null.
				val handler = signInHandler.get()
				handler?.signIn(networkUrl, configUrl, username, password, token, provider, false, false, false,
						callback ?: CustomizationCallback.createLoggingCallback(), LoginMode.ADD_ACCOUNT, signInContext)
			}

			override fun onError(errorCode: Int) {
				AppGlobals.logSink.warn("(ASO) Unable to sign in using link $credentialsUrl")
				callback?.onFailure(CustomizationCallback.FetchError.PARAMETERS)
			}
		})

		credentialsRequester.request(credentialsUrl)
	}

	/**
	 * The link URL doubles as the credentials URL. With no activity and checkAppIsReady false,
	 * this route never relaunches an activity, and the returned observable is dropped.
	 */
	override fun openLink(url: String, configUrl: String?, networkHost: String?, signInContext: SignInContext?, callback: CustomizationCallback?) {
		val uri: Uri
		try {
			uri = Uri.parse(url)
		} catch (ex: Throwable) {
			callback?.onFailure(CustomizationCallback.FetchError.PARAMETERS)
			return
		}

		handleAsoUri(uri, null, url, configUrl, signInContext, false, networkHost, callback)
	}

	/**
	 * Same as openLink, but the activity allows the relaunch route, no callback is passed, and a
	 * parse failure simply returns null.
	 */
	override fun handleLink(url: String, configUrl: String?, activity: Activity, signInContext: SignInContext?): Observable<Boolean>? {
		val uri: Uri
		try {
			uri = Uri.parse(url)
		} catch (ignored: Throwable) {
			return null
		}

		return handleAsoUri(uri, activity, url, configUrl, signInContext, true, null, null)
	}

	/**
	 * Cases are tried in order: team API host, work.example hosts, then share links. Within share
	 * links the order is user-invite, short-code channel lookup, then channel-invite. Anything
	 * else returns null.
	 */
	override fun handleUri(uri: Uri, activity: Activity?): Observable<Boolean>? {
		val host = uri.host

		if (TeamServer.isApiHost(host ?: "")) {
			val signInContext = SignInContext(SignInMethod.DEEP_LINK)
			var processedHit = false
			val segments = uri.pathSegments
			// Team links need at least four segments, with segments[2] not equal to "app" in any
			// case. For /teams/acme/aso/42 the org is acme, the code is 42, and the network host
			// is acme.<host>.
			if (segments.size < 4) {
				AppGlobals.logSink.warn("(DYNAMICLINKHANDLER) ASO team link malformed")
				return null
			}

			if (segments[2].equals("app", true)) {
				AppGlobals.logSink.warn("(DYNAMICLINKHANDLER) ASO team link malformed")
				return null
			}

			val myHost = uri.host

			var networkHost: String = "${segments[1]}.${myHost}"

			// Configure credentials URL and config URL
			val org = segments[1]
			val code = segments[3]
			val credentialsUrl = "https://${myHost}/teams/${org}${asoSegment}${code}${credentialsSuffix}"
			val configUrl = "https://${myHost}/teams/${org}$configSuffix"

			// A well-formed team link without an "aso" segment still returns null.
			if (segments.contains(asoPath)) {
				processedHit = true

				routeSignIn(networkHost, activity, credentialsUrl, configUrl, signInContext, true, null)
			}

			return if (processedHit) BehaviorSubject.createDefault(true) else null
		}

		// Matches work.example itself or any subdomain, case-insensitively. Credentials are then
		// built from the host and the path token.
		if (host != null && (host.equals("work.example", true) || host.endsWith(".work.example", true))) {
			return handleAsoUri(uri, activity, null, null, SignInContext(SignInMethod.DEEP_LINK), true, null, null)
		}

		if (!(uri.getHost() == seldezoMeHost) && !(uri.getScheme().equals("https", false) && uri.getHost().equals("www.site.example", false))) {
			return null
		}

		// A user-invite parameter takes precedence over every later case.
		val userInvite = uri.getQueryParameter("user-invite")
		if (userInvite != null) {
			SeldezoBaseApplication.handleInvitation(userInvite, null)
			return BehaviorSubject.createDefault(true)
		}

		var nameSubject: BehaviorSubject<Boolean>? = null
		// A share link with a non-empty last path segment starts a channel-name lookup for that
		// code. Its subject is returned, so a channel-invite on the same link is never read.
		if (uri.getHost() == seldezoMeHost && !uri.getLastPathSegment().isNullOrEmpty()) {
			val code = uri.getLastPathSegment()
			val HttpClient = HttpClient()
			// A BehaviorSubject replays its latest value, so a subscriber attached after the
			// response still sees the true or false from ChannelConnectCallback.
			val nameSourceSubject = BehaviorSubject.create<Boolean>()
			nameSourceSubject.subscribe()
			nameSubject = nameSourceSubject
			HttpClient.register(ChannelConnectCallback(nameSourceSubject))
			TimerManager.getInstance().removeItem("channel name from hash")
			HttpClient.get(NetworkConfig.buildChannelNamesUrl(code), null, true, true, null)
		}

		if (nameSubject != null) {
			return nameSubject
		}

		val channelInvite = uri.getQueryParameter("channel-invite")
		if (channelInvite != null) {
			SeldezoBaseApplication.handleInvitation(channelInvite, null)
			return BehaviorSubject.createDefault(true)
		}

		return null
	}

	/**
	 * Acts only when both scheme and host are non-empty. A contact invitation, if any, runs before
	 * a channel connection, and both can happen for one URI.
	 */
	override fun openUri(uri: Uri, activity: Activity) {
		val scheme = uri.scheme
		var network = uri.host
		if (scheme != null && scheme.isNotEmpty() && network != null && network.isNotEmpty()) {
			// An add_channel value from any scheme is connected at the end. For the http
			// i.site.example form, it also suppresses reading a contact from the path.
			var appChannel: String? = uri.getQueryParameter(addChannelParam)
			var contact: String? = null
			var channels: Array<String>? = null
			if (scheme.equals(httpScheme, true) && network.equals("i.site.example", true)) {
				val path = uri.getPath()
				if (appChannel.isNullOrEmpty() && path != null) {
					val pathTrimmed = path.trim { it <= ' ' }
					if (pathTrimmed.isNotEmpty()) {
						// For the path "/bob/", the split gives ["", "bob", ""], trailing blanks
						// are dropped, the offset is 1, and the contact is bob.
						val pathArray = pathTrimmed.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
						val offset = if (pathTrimmed[0] == '/') 1 else 0
						if (pathArray.size > offset && !ImageUtils.isEmpty(pathArray[offset])) {
							contact = pathArray[offset]
						}
					}
				}
			} else if (scheme.equals(seldezoScheme, true)) {
				val accept = uri.getQueryParameter(acceptParam)
				appChannel = uri.getQueryParameter(addChannelParam)
				var sid: String? = null
				var contactList: List<String>? = null

				if (accept != null) {
					contact = network
					contactList = uri.getQueryParameter(channelsPath)?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }
				} else if (appChannel != null) {
					sid = uri.getQueryParameter(sidParam)
					if (sid != null && !sid.isEmpty()) {
						val http = HttpClient()

						http.register(object : TransferCallback {
							override fun onData(token: Network?, objects: Array<ByteArray>?) {
								http.register(null)
								TimerManager.getInstance().cancelTask("channel sid callback")
							}

							override fun onError(token: Network?, errorCode: Int, errorMessage: String?) {
								http.register(null)
								TimerManager.getInstance().cancelTask("channel sid callback")
							}
						})

						val cleanSidName = if (ImageUtils.isEmpty(sid)) "" else AlertsOptions.encodeUrl(sid)
						val sidUrl = "https://site.example/user/reverse?sid=$cleanSidName"
						TimerManager.getInstance().removeItem("channel sid callback")

						http.get(sidUrl, null, false, true, null)
					}

					// The host of the link is the channel to add
					appChannel = network
				} else {
					val code = uri.getQueryParameter(asoPath)
					if (code != null) {
						val credentialsUrl: String
						var configUrl: String? = null
						val teams = uri.getQueryParameter(teamsPath)
						if (teams == "1") {
							val myNetwork = uri.host
							configUrl = "${baseUrl}${myNetwork}${configSuffix}"
							credentialsUrl = "${baseUrl}${myNetwork}${asoSegment}${code}${credentialsSuffix}"
							network = "${myNetwork}.${TeamServer.getApiHost()}"
						} else {
							if (ServerConfig.isShortName(network)) {
								network = "$network.work.example"
							}

							credentialsUrl = NetworkConfig.buildCredentialsUrl(network, code)
						}
						routeSignIn(network, activity, credentialsUrl, configUrl, SignInContext(SignInMethod.LINK), true, null)
					}

					// This branch never connects a channel, even when no aso parameter was
					// present.
					appChannel = null
				}

				// Only the accept case fills contactList; every other case leaves channels null.
				channels = contactList?.toTypedArray()
			}

			if (!ImageUtils.isEmpty(contact)) {
				Log2.logInfo("Processing contact invitation: $contact")
				SeldezoBaseApplication.handleInvitation(contact, channels)
			}

			if (!ImageUtils.isEmpty(appChannel)) {
				Log2.logInfo("Processing channel connection: $appChannel")
				SeldezoBaseApplication.connectChannel(appChannel)
			}
		}
	}
}
