package dispatch

import app.calls.CallChannel
import app.calls.ChannelRequest
import app.chat.SessionManager
import app.chat.SendWorker
import app.connection.Connection
import app.connection.MessageEncoder
import app.contacts.model.Contact
import app.util2.StringUtils
import app.ui.AppGlobals
import app.chat.ConfigHolder
import org.json.JSONObject

/**
 * Sends one signed JSON command for a channel and passes the parsed reply to the request.
 */
class DispatchRequest(private val request2: ChannelRequest, client: SessionManager) : SendWorker(client) {
    private val payload: ByteArray

    init {
        val json = JSONObject()
        json.put("command", request2.name)

        // Data entries are written after "command", so a data key named "command" replaces the
        // request name.
        for (entry in request2.data.entries) {
            json.put(entry.key, entry.value)
        }

        // The payload is encoded once here and reused for every signing attempt.
        this.payload = StringUtils.toUtf8Bytes(json.toString())!!
        val lastMessage = request2.channel.getLastMessage()
        // The single entry is added even when there is no last message. Only the log level and
        // text differ.
        this.entries.add(SendWorker.Request().also {
            it.target = lastMessage
        })
        if (lastMessage != null) {
            ConfigHolder.config
            AppGlobals.logSink.warn("(" + "DISPATCH" + ") Sending dispatch request " + request2.name + " to " + request2.channel)
        } else {
            ConfigHolder.config
            AppGlobals.logSink.info("(" + "DISPATCH" + ") Can't perform dispatch request " + request2.name + " for offline " + request2.channel)
        }
    }

    override fun openConnection(entry: SendWorker.Request?): Connection  {
        return this.createMessage(3)
    }

    override fun buildPayload(entry: SendWorker.Request): ByteArray? {
        val currentConnection = entry.connection
        // Returning null, for a missing connection or a missing public key, means nothing is sent
        // for this entry.
        return if (currentConnection == null) {
            null
        } else {
            var payload: ByteArray? = null
            val pub = request2.channel.getPublicKey()
            if (pub != null) {
                payload = MessageEncoder.encodeSigned(false, this.payload, this.name, currentConnection.getKey(), currentConnection.getRemote(), this.tag, request.currentChannelName, null, pub, false)
            } else {
                ConfigHolder.config
                AppGlobals.logSink.warn("(" + "DISPATCH" + ") Failed to request dispatch calls for " + request2.channel + " (" + entry.target + ", no public key)")
            }
            payload
        }
    }

    override fun onResponse(entry: SendWorker.Request?) {
        // A missing parser or body ends handling silently. A body that is not valid JSON makes the
        // JSONObject constructor throw.
        val response = entry?.parser ?: return
        val body: String? = response.getBodyString()
        if (body != null) {
            val myObj = JSONObject(body)
            request2.handleResponse(myObj)
        }
    }

    override fun onReadError(entry: SendWorker.Request) {
        ConfigHolder.config
        AppGlobals.logSink.warn("(" + "DISPATCH" + ") Failed to read " + "dispatch response" + " for " + request2.channel)
        // The base handling still runs after logging, so default error behaviour is kept.
        super.onReadError(entry)
    }

    override fun onSendError(entry: SendWorker.Request) {
        ConfigHolder.config
        AppGlobals.logSink.warn("(" + "DISPATCH" + ") Failed to send " + "dispatch request" + " for " + request2.channel)
        // The base handling still runs after logging, so default error behaviour is kept.
        super.onSendError(entry)
    }

    override fun getTimeout(): Int {
        return 5000
    }

    override fun onReadReady(entry: SendWorker.Request) {

    }

    companion object {
        @JvmStatic
        fun callIdJsonFragment(contact: Contact?): String {
            val callChannel = (contact as? CallChannel)
            return if (callChannel == null) {
                ""
            } else {
                val result = StringBuilder()
                val messageHistory = callChannel.callStore

                if (messageHistory?.sequential == true) {
                    val activeCall = messageHistory.findActive()
                    if (activeCall != null && activeCall.status == 2) {
                        // For example, id 42 yields ,"call_id":42, with a leading comma. The id
                        // stays unquoted, so it is a JSON number.
                        result.append(",\"")
                        result.append("call_id")
                        result.append("\":")
                        result.append(activeCall.id)
                    }
                }

                result.toString()
            }
        }
    }
}
