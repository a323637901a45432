/*
 * Sends authenticated DELETE requests to the team API to remove a user or leave a channel. Each
 * call fetches a session token, then builds a URL from the API host, the current configuration's
 * host value and the percent-encoded name. The token and current display name are sent as headers.
 * Failures from authentication, the network or a non-ok response come back as a failed Result
 * instead of being thrown.
 */
package team.api

import android.net.Uri
import androidx.annotation.WorkerThread
import app.connection.Network
import app.di2.WebViewQualifier
import app.json.JsonParser
import team.TeamServer
import app.ui.AccountRepository
import app.ui.Customizations
import com.seldezo.ui.webview.AuthTokenProvider
import javax.inject.Inject
import javax.inject.Provider

class TeamMembershipService @Inject constructor(
    @WebViewQualifier private val sessionProvider: AuthTokenProvider,
    private val accountStore: AccountRepository,
    private val hostProvider: HostProvider,
    private val httpClient: Network,
    private val customization: Provider<Customizations>,
    private val jsonParser: JsonParser
) : TeamMembershipApi
{
	@WorkerThread
	override fun removeUser(userName: String): Result<Unit>
	{
		// Uri.encode percent-escapes the name so it fits in one path segment, e.g. "a b/c" becomes
		// "a%20b%2Fc".
		val encodedUsername = Uri.encode(userName)
		val sessionResult = sessionProvider.getAuthToken()
		val sessionId = sessionResult.getOrNull()
		// A success holding a null or empty token also fails, using a generic exception since
		// there is none to pass on.
		if (sessionId.isNullOrEmpty()) return Result.failure(sessionResult.exceptionOrNull() ?: RuntimeException("Unable to authenticate"))
		val encodedAccount = customization.get().currentConfig.getHost2()
		val url = "https://${hostProvider.host}/teams/$encodedAccount/users/$encodedUsername"

		val headers = hashMapOf(
			"Session-Id" to sessionId,
			"Username" to accountStore.getCurrentAccount()?.getDisplayName(),
		)

		try
		{
			val result = httpClient.delete2(
				url,
				null,
				headers,
				"application/json",
				"Orbit/Android",
				true,
				0,
				true,
				null
			)

			// The parsed server error text becomes the exception message, which the catch below
			// turns into the failed Result.
			if (!result.ok) throw RuntimeException(TeamServer.parseServerError(result, jsonParser))

			return Result.success(Unit)
		}
		catch (e: Throwable)
		{
			return Result.failure(e)
		}
	}

	@WorkerThread
	override fun leaveChannel(channelName: String): Result<Unit>
	{
		val encodedChannelName = Uri.encode(channelName)
		val sessionResult = sessionProvider.getAuthToken()
		val sessionId = sessionResult.getOrNull()
		if (sessionId.isNullOrEmpty()) return Result.failure(sessionResult.exceptionOrNull() ?: RuntimeException("Unable to authenticate"))
		val encodedAccount = customization.get().currentConfig.getHost2()
		val url = "https://${hostProvider.host}/teams/$encodedAccount/channels/$encodedChannelName"

		// When there is no current account, Username is an empty string here rather than null.
		val headers = hashMapOf(
			"Session-Id" to sessionId,
			"Username" to (accountStore.getCurrentAccount()?.getDisplayName() ?: ""),
		)

		try
		{
			val result = httpClient.delete2(
				url,
				null,
				headers,
				"application/json",
				"Orbit/Android",
				true,
				0,
				true,
				null
			)

			if (!result.ok) throw RuntimeException(TeamServer.parseServerError(result, jsonParser))

			return Result.success(Unit)
		}
		catch (e: Throwable)
		{
			return Result.failure(e)
		}
	}
}
