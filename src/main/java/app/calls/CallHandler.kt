/*
 * Turns server JSON about calls into Call objects for a channel. The ended, taken and updated
 * handlers look for an existing call in the channel's call store and build a new Call either from
 * that call or from the JSON, logging each case. The companion's parseCall does the field parsing
 * shared by updates and call lists. Results go back to the caller; nothing here writes to the
 * store.
 */
package app.calls

import app.message.BaseMessage
import app.message.MessageParser
import app.ui.Logger
import org.json.JSONArray
import org.json.JSONObject

class CallHandler(
    private val messageParser: MessageParser<out BaseMessage>?,

    private val logger: Logger?
) {
    /**
     * A missing id becomes -1 and a missing reason the empty string, which maps to Completed; only
     * the exact reason "disconnect" gives Disconnected.
     */
    fun onCallEnded(endedJson: JSONObject, from: CallChannel): Call {
        val callId = endedJson.optLong("id", -1)

        val reason = endedJson.optString("reason")
        val status = if (reason == "disconnect") {
            CallStatus.Disconnected
        } else {
            CallStatus.Completed
        }

        val ended = from.callStore?.findFirst(EndedCallFilter(callId))
        if (ended != null) {
            logger?.warn("(DISPATCH) Call with id $callId ended with reason: $reason")
            // The copy keeps the stored call's answered mark, then takes the new reason and status
            // and is stamped ended on the device clock.
            return Call(ended).apply {
                this.reason = reason
                this.status = status
                markEnded()
            }
        }

        logger?.warn("(DISPATCH) Unknown call with id $callId ended with reason: $reason")
        // An unknown call gets an empty user and dispatcher and is not stamped ended, so endedAt
        // stays -1.
        return Call(callId, status, "", "").apply {
            this.reason = reason
        }
    }

    fun onCallTaken(takenJson: JSONObject, from: CallChannel): Call? {
        val callId = takenJson.optLong("id", -1)
        val dispatcher = takenJson.optString("dispatcher") ?: ""

        val taken = from.callStore?.findFirst(TakenCallFilter(callId))
        if (taken != null) {
            // Returns null for a call that is already Active, so callers must treat null as
            // nothing to report.
            if (taken.status == CallStatus.Active) {
                logger?.warn("(DISPATCH) Already active call with id $callId taken")
                return null
            }

            logger?.warn("(DISPATCH) Existing call with id $callId taken")
            // Only user and author name come from the stored call; messages and transfers start
            // empty.
            return Call(callId, CallStatus.Active, taken.user, dispatcher, taken.authorName)
        }

        // unknown call
        val user = takenJson.optString("user") ?: ""
        logger?.warn("(DISPATCH) Unknown call with id $callId taken")
        return Call(callId, CallStatus.Active, user, dispatcher)
    }

    fun onCallUpdated(updateJson: JSONObject, channel: CallChannel): Call? {
        // The call must sit under a nested "call" object; without one the result is null.
        val callJson = updateJson.optJSONObject("call") ?: return null
        val call = parseCall(callJson, channel, messageParser)
        logger?.warn("(DISPATCH) Call updated to $call")
        return call
    }

    fun parseCallList(dispatch: CallChannel, callsJson: JSONArray?): List<Call> {
        val result = mutableListOf<Call>()
        // A null array yields an empty list, and entries that are not objects are skipped.
        for (index in 0..<(callsJson?.length() ?: 0)) {
            val callJson = callsJson?.optJSONObject(index) ?: continue
            val call = parseCall(callJson, dispatch, messageParser)
            result.add(call)
        }

        return result
    }

    private class TakenCallFilter(private val id: Long) : (Call) -> Boolean {
        override fun invoke(call: Call): Boolean {
            return call.id == id
        }
    }

    private class EndedCallFilter(private val id: Long) : (Call) -> Boolean {
        override fun invoke(call: Call): Boolean {
            return call.id == id
        }
    }

    companion object {
        fun parseCall(callJson: JSONObject, dispatch: CallChannel, messageParser: MessageParser<out BaseMessage>?): Call {
            val callId = callJson.optLong("id")
            val user = callJson.optString("user")
            val dispatcher = callJson.optString("dispatcher")

            val messagesArray = callJson.optJSONArray("messages")
            val transfersArray = callJson.optJSONArray("transfers")

            // The author name comes from the last message object's author_full_name, with an empty
            // value turned into null.
            val authorName = messagesArray?.
                let { if (it.length() == 0) null else it.optJSONObject(it.length() - 1) }?.
                optString("author_full_name")?.ifEmpty { null }

            val messages = mutableListOf<BaseMessage>()
            // With no array the range 0 until -1 is empty; a message is dropped when the parser is
            // null or returns null.
            for (index in 0..<(messagesArray?.length() ?: -1)) {
                val messageJson = messagesArray?.optJSONObject(index) ?: continue
                val message = messageParser?.parse(messageJson, dispatch, null, false) ?: continue
                messages.add(message)
            }

            val transfers = mutableListOf<CallTransfer>()
            for (index in 0..<(transfersArray?.length() ?: -1)) {
                val transferJson = transfersArray?.optJSONObject(index) ?: continue

                // ts is multiplied by 1000, e.g. 12 becomes 12000. A transfer without ts gets a
                // null timestamp, and if it is the last transfer, Call falls back to the id.
                val timestamp = if (transferJson.has("ts")) (transferJson.optLong("ts") * 1000) else null
                val dispatcher = transferJson.optString("dispatcher")

                transfers.add(CallTransfer(dispatcher, timestamp))
            }

            val status = try {
                // The status text is uppercased before lookup, and any text that fromString
                // rejects with IllegalArgumentException becomes Unknown.
                CallStatus.fromString(callJson.optString("status").uppercase())
            } catch (e: IllegalArgumentException) {
                CallStatus.Unknown
            }

            return Call(callId, status, user, dispatcher, authorName, messages, transfers)
        }
    }

}
