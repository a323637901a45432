package invite

import android.net.Uri
import app.connection.HttpClient
import app.connection.Network
import app.invite.InviteFormState
import app.json.JsonParser
import app.ui.AccountRepository
import app.ui.AppGlobals
import app.ui.Logger
import com.seldezo.plugininvite.InviteResponse
import com.seldezo.ui.AppComponent2
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.ServiceComponent
import com.seldezo.ui.webview.AuthTokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import team.TeamServer

/**
 * The team API's invitations of the signed-in account's team: posts an invitation payload, and
 * reads back the pending invitation of a username for a resend. Requests run on scope; the
 * callbacks are called from there.
 */
class InviteServerApi @JvmOverloads constructor(
    private val accounts: AccountRepository,
    private val serializer: JsonParser,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val network: Network = HttpClient()
) {
    // The team API's session, as its other calls take it: the team sign-in with the account's key.
    private val sessions: AuthTokenProvider by lazy {
        ServiceComponent(SeldezoBaseApplication.getInstance().generatedComponent() as AppComponent2).teamSessionAuthenticator()
    }

    // The team is the network of the account in use, as the team API's other calls name it (the
    // account's getHost is its device id).
    private val baseUrl: String
        get() = "https://${TeamServer.getApiHost()}/teams/${Uri.encode(AppGlobals.activeConfig.getHost2() ?: "")}/invitations"

    /**
     * A reply without a token is a failure: it then carries the HTTP code and the server's error.
     */
    fun invite(payload: InviteFormState, resendUser: String?, onResult: (InviteResponse) -> Unit) {
        scope.launch {
            onResult(post(payload, resendUser))
        }
    }

    /**
     * Reads the pending invitation of username as payloadClass; fails when there is none.
     */
    fun invite(username: String, payloadClass: Class<*>, onResult: (Result<Any?>) -> Unit) {
        scope.launch {
            onResult(fetch(username, payloadClass))
        }
    }

    private fun post(payload: InviteFormState, resendUser: String?): InviteResponse {
        var reply: Network.Reply? = null
        return try {
            @Suppress("UNCHECKED_CAST")
            val body = serializer.toJson(payload, payload.javaClass as Class<InviteFormState>)
            val url = baseUrl + (resendUser?.let { "?resend=" + Uri.encode(it) } ?: "")
            val headers = HashMap<String, String>()
            accounts.getCurrentAccount()?.getUsername()?.let { headers["Username"] = it }
            sessions.getAuthToken().getOrNull()?.let { headers["Session-Id"] = it }
            reply = network.post(url, listOf(body.toByteArray()), headers, "application/json", "Client/Android", true, 10, true, null)
            if (!reply.ok) {
                InviteResponse(code = reply.code, error = TeamServer.parseServerError(reply, serializer) ?: reply.reason)
            } else {
                serializer.fromJson(reply.payloads, InviteResponse::class.java) ?: InviteResponse(code = reply.code)
            }
        } catch (e: Throwable) {
            logger.info("(INVITE) invitation request failed: $e")
            InviteResponse(code = reply?.code ?: 0, error = e.message)
        }
    }

    private fun fetch(username: String, payloadClass: Class<*>): Result<Any?> {
        return try {
            val reply = network.openSession(baseUrl + "/" + Uri.encode(username), "Client/Android", true, true, null)
            if (!reply.ok) {
                Result.failure(RuntimeException(TeamServer.parseServerError(reply, serializer) ?: reply.reason))
            } else {
                Result.success(serializer.fromJson(reply.payloads, payloadClass))
            }
        } catch (e: Throwable) {
            logger.info("(INVITE) pending invitation request failed: $e")
            Result.failure(e)
        }
    }
}
