/*
 * One-shot send worker that asks for the emergency list of a contact's channel. The constructor
 * queues a single Request. buildPayload wraps a JSON command in an unsigned message under TLS and
 * a signed one otherwise, and onResponse parses the reply. Every error path sets closing, and only
 * a clean reply sets completed.
 */
package app.chat

import app.connection.Connection
import app.connection.MessageEncoder
import app.contacts.model.Contact
import app.util2.StringUtils
import app.core2.ImageUtils
import org.json.JSONArray
import org.json.JSONObject

class EmergencyListRequest(
    client: SessionManager,
    private val channel: Contact,
) : SendWorker(client) {

    /**
     * Becomes true together with emergencies, so callers should check it before using the array.
     */
    private var emergenciesLoaded: Boolean = false
    private var emergencies: JSONArray? = null

    init {
        entries.add(Request())
    }

    private fun buildRequestBytes(): ByteArray {
        // Builds {"command":"get_emergencies","channel":"<channel name>"} by hand, then encodes it
        // as UTF-8.
        val payload = StringBuilder()
            .append("{\"")
            .append("command")
            .append("\":\"")
            .append("get_emergencies")
            .append("\",\"")
            .append("channel")
            .append("\":\"")
            .append(channel.getName())
            .append("\"")
            .append("}")
        return StringUtils.toUtf8Bytes(payload.toString())!!
    }

    override fun buildPayload(entry: Request): ByteArray? {
        // Without a connection on the request there is no key or remote to address the message to,
        // so no payload is produced.
        val connection = entry.connection ?: return null
        return if (request.getSession().isUseTls()) {
            MessageEncoder.encodeUnsigned(
                false,
                buildRequestBytes(),
                name,
                connection.key,
                connection.remote,
                tag,
                null,
                null,
                false,
            )
        } else {
            // The non-TLS path needs the session's signing key; if there is none, no payload is
            // built.
            val signingKey = request.getSession().getSession() ?: return null
            MessageEncoder.encodeSigned(
                false,
                buildRequestBytes(),
                name,
                connection.key,
                connection.remote,
                tag,
                null,
                null,
                signingKey,
                false,
            )
        }
    }

    override fun onResponse(response: Request) {
        val parsed = response.parser
        // Anything other than a parsed packet of type 0 ends the request without a result.
        if (parsed == null || parsed.getPacketType() != 0) {
            closing = true
            return
        }
        try {
            val json = JSONObject(parsed.getBodyString())
            // A missing or empty error field means success; any other text ends the request.
            val error = json.optString("error", "")
            if (!ImageUtils.isEmpty(error)) {
                closing = true
            } else {
                emergencies = json.getJSONArray("emergencies")
                emergenciesLoaded = true
                completed = true
            }
        } catch (error: Throwable) {
            error.message
            closing = true
        }
    }

    override fun openConnection(request: Request): Connection {
        return createMessage(0)
    }

    override fun getTimeout(): Int = 5000

    override fun onConnectError(request: Request) {
        closing = true
    }

    override fun onReadError(request: Request) {
        closing = true
    }

    override fun onSendError(request: Request) {
        closing = true
    }

    fun getEmergencies(): JSONArray? = emergencies

    fun isLoaded(): Boolean = emergenciesLoaded
}
