/*
 * Sends one emergency start or end command to a contact as a signed message to each of the
 * contact's endpoints. The constructor queues one Request per endpoint from channel.getMessages()
 * into the inherited entries and builds the JSON payload once. buildPayload then signs that same
 * payload against each request's connection. onResponse and the error callbacks record the outcome
 * in error and sent, and callers read the result through isSent.
 */
package app.chat

import app.core2.ImageUtils
import app.util2.StringUtils
import org.json.JSONObject

class EmergencyMessage(
    client: SessionManager,
    private val channel: app.contacts.model.Contact,
    private val emergencyId: String,
    private val start: Boolean
) : SendWorker(client) {
    private var payload: ByteArray? = null
    private var sent = false
    private var error: String? = null

    init {
        // Builds a log suffix such as " [TCP a, TCP b]" that lists each queued endpoint; with no
        // endpoints nothing is queued and an error is logged instead.
        val channelsState = StringBuilder(" [")
        var channelsCount = 0
        for (endpoint in channel.getMessages()) {
            val request = Request()
            request.target = endpoint
            entries.add(request)
            channelsCount++
            if (channelsCount > 1) {
                channelsState.append(", ")
            }
            channelsState.append("TCP ")
            channelsState.append(request.target)
        }
        channelsState.append("]")
        if (channelsCount > 0) {
            Log2.logInfo("Sending encrypted ${actionName()} emergency to $channel$channelsState")
        } else {
            Log2.logError("Can't send ${actionName()} emergency to offline $channel")
        }
        // The payload is null when ImageUtils.isEmpty reports the id empty. Otherwise id abc with
        // start set gives {"command":"emergency_start", "emergency_id":"abc"}, with
        // JSONObject.quote quoting and escaping the id.
        payload = if (ImageUtils.isEmpty(emergencyId)) null else StringUtils.toUtf8Bytes("{\"command\":\"${
            if (start) "emergency_start" else "emergency_end"
        }\", \"emergency_id\":${JSONObject.quote(emergencyId)}}")
    }

    private fun actionName(): String {
        return if (start) "start" else "end"
    }

    override fun openConnection(request: Request): app.connection.Connection {
        return createMessage(3)
    }

    override fun onReadReady(request: Request) {
    }

    /**
     * Succeeds only for packet type 0 whose JSON body has an empty or missing "error" field. Any
     * success sets sent, and later failures on other endpoints do not clear it.
     */
    override fun onResponse(request: Request) {
        var ret = false
        if (request.parser?.packetType == 0) {
            try {
                error = org.json.JSONObject(request.parser?.bodyString).optString("error", "")
                ret = error?.isEmpty() ?: false
            } catch (ex: Throwable) {
                error = "can't parse"
            }
        } else {
            error = "unrecognized content"
        }
        if (ret) {
            sent = true
            app.chat.Log2.logInfo("Sent ${actionName()} emergency to $channel (${request.target})")
        } else {
            app.chat.Log2.logError("Failed to send ${actionName()} emergency to $channel (${request.target}, error: $error)")
        }
    }

    /**
     * Records the failure reason and logs it before the inherited handling runs.
     */
    override fun onReadError(request: Request) {
        error = "read error"
        Log2.logError("Failed to send ${actionName()} emergency to $channel (${request.target}, read error)")
        super.onReadError(request)
    }

    override fun onSendError(request: Request) {
        error = "send error"
        Log2.logError("Failed to send ${actionName()} emergency to $channel (${request.target}, send error)")
        super.onSendError(request)
    }

    /**
     * Returns null when the request has no connection or the contact has no location, which serves
     * as the recipient key.
     */
    override fun buildPayload(request: Request): ByteArray? {
        val connection = request.connection ?: return null
        val contactKey = channel.getLocation()
        if (contactKey == null) {
            Log2.logError("Failed to send ${actionName()} emergency to $channel (${request.target}, no public key)")
            return null
        }
        return app.connection.MessageEncoder.encodeSigned(
            false,
            payload,
            name,
            connection.getKey(),
            connection.getRemote(),
            tag,
            this.request.getCurrentChannelName(),
            null,
            contactKey,
            false
        )
    }

    fun isSent(): Boolean {
        return sent
    }

    override fun getTimeout(): Int {
        return TIMEOUT
    }

    companion object {
        private const val TIMEOUT = 10 * 1000
    }
}
