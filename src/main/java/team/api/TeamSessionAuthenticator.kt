/*
 * A JSON payload holding a timestamp is hashed with SHA-256, and its hex digest is signed with the
 * RSA credentials. The signature goes in a header alongside the current display name. getAuthToken
 * blocks and returns the parsed token as a Result, while requestAuthToken runs it in the injected
 * coroutine scope and hands the Result to a callback. When no HostProvider is injected, the API
 * host comes from TeamServer.getApiHost.
 */
package team.api

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import app.connection.Network
import app.crypto.Crypto
import app.crypto.RsaKeyService
import app.di2.UiQualifier
import app.json.JsonParser
import app.core.ServerClock
import team.TeamServer
import app.ui.AccountRepository
import app.ui.Customizations
import com.seldezo.team.api.TeamAuthenticationPayload
import com.seldezo.team.api.TeamAuthenticationResult
import com.seldezo.ui.webview.AuthTokenProvider
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Obtains session tokens for the team API by posting a signed,
 * time-stamped request to the sessions endpoint.
 */
class TeamSessionAuthenticator @Inject constructor(
    private val httpClient: Network,
    private val customization: Provider<Customizations>,
    private val accountStore: AccountRepository,
    private val jsonParser: JsonParser,
    private val hostProvider: HostProvider?,
    private val rsaKeyProvider: Provider<RsaKeyService>,
    @UiQualifier private val scope: CoroutineScope,
    private val crypto: Crypto
) : AuthTokenProvider
{
	@WorkerThread
	override fun getAuthToken(): Result<String>
		{
			val encodedAccount : String = customization.get().currentConfig.getHost2()!!
			val apiHost : String = hostProvider?.host ?: TeamServer.getApiHost()

			val url = "https://$apiHost/teams/$encodedAccount/sessions"

			// The payload carries the device clock divided by 1000, so the signed body changes as
			// time passes.
			val postData = jsonParser.toJson(
                TeamAuthenticationPayload(ServerClock.getDeviceTime() / 1000),
                TeamAuthenticationPayload::class.java
            )

            // hash the post data and convert the hash to hex text
			val hashResult = crypto.getSha256(postData)
            val conversionResult = crypto.bytesToHex(hashResult)

            // sign the hash with our private key
            val credentialsResult = rsaKeyProvider.get().getCredentials()
            // The signed input is the bytes of the hex text, not the raw digest bytes.
            val signResult = credentialsResult.toText(conversionResult.toByteArray())

            val headers = hashMapOf(
                "Signature" to signResult,
				"Username" to accountStore.getCurrentAccount()?.getDisplayName(),
			)

			try
			{
				val result = httpClient.post(
					url,
					listOf(postData.toByteArray()),
                    headers,
					"application/json",
					"Orbit/Android",
					true,
                    10,
                    true,
                    null

                )
				// The response payloads are parsed straight into a TeamAuthenticationResult, whose
				// toResult supplies the outcome. A null parse becomes a parse failure, and
				// anything thrown by the post or the parsing is caught into a failed Result.
				val tokenResult = jsonParser.fromJson(result.payloads, TeamAuthenticationResult::class.java)
				return tokenResult?.toResult() ?: Result.failure(RuntimeException("Unable to parse result JSON"))
			}
			catch (e: Throwable)
			{
				return Result.failure(e)
			}
		}

	@AnyThread
	override fun requestAuthToken(callback: (Result<String>) -> Unit)
	{
		// Returns at once. The callback runs later, inside a coroutine launched in the injected
		// scope.
		scope.launch {
			callback(getAuthToken())
		}
	}
}
