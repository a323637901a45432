package team

import app.connection.Network
import app.json.JsonParser

/**
 * Hosts of the team API and its web pages, the action held for the team-creation screen, and the
 * error text of a failed team API reply.
 */
object TeamServer {
    private const val API_HOST = "teams.example"
    private const val WEB_HOST = "work.example"

    @Volatile
    private var pendingAction: (() -> Unit)? = null

    @JvmStatic
    fun getApiHost(): String = API_HOST

    @JvmStatic
    fun getWebHost(): String = WEB_HOST

    /** True for the API host itself and for a team's host under it, e.g. "acme.teams.example". */
    @JvmStatic
    fun isApiHost(host: String): Boolean =
        host.equals(API_HOST, ignoreCase = true) || host.endsWith(".$API_HOST", ignoreCase = true)

    @JvmStatic
    fun getPendingAction(): (() -> Unit)? = pendingAction

    @JvmStatic
    fun setPendingAction(action: (() -> Unit)?) {
        pendingAction = action
    }

    /** The "message" or "error" of the reply body; null without a reply or with neither field. */
    @JvmStatic
    fun parseServerError(reply: Network.Reply?, parser: JsonParser): String? {
        val error = parser.fromJson(reply?.payloads, ServerError::class.java) ?: return null
        return error.message?.takeIf { it.isNotEmpty() } ?: error.error?.takeIf { it.isNotEmpty() }
    }

    private data class ServerError(val message: String? = null, val error: String? = null)
}
