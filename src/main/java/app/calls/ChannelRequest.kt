/*
 * Models the requests sent over a call channel. Each request supplies a name and a data payload,
 * and handleResponse acts on the server's reply through the plugin, the channel's call store or a
 * callback. TakeCallByUserRequest reuses the take-call handling but asks by user name.
 */
package app.calls

import app.core.Scheduler
import app.ui.Player
import org.json.JSONObject

sealed interface ChannelRequest {
    val channel: CallChannel
    val name: String
    val data: Map<String, Any?>

    fun handleResponse(response: JSONObject?)

    class GetCallsRequest(
        override val channel: CallChannel,
        private val dispatch: DispatchPlugin
    ): ChannelRequest {
        override val name: String
            get() = "get_calls"
        override val data: Map<String, Any?>
            get() = mapOf()

        override fun handleResponse(response: JSONObject?) {
            val callsArray = response?.optJSONArray("calls")
            dispatch.updateCallsFromJson(channel, callsArray)
        }
    }

    open class TakeCallRequest(
        override val channel: CallChannel,
        private val callHandler: CallHandler,
        callId: Long,
        private val callback: ((DispatchResult?) -> Unit)?
    ) : ChannelRequest {
        override val name: String
            get() = "take_call"
        override open val data: Map<String, Any?> = mapOf(
            "id" to callId
        )

        /**
         * A null response returns without invoking the callback.
         */
        override fun handleResponse(response: JSONObject?) {
            if (response == null) {
                return
            }

            val error = response.optString("error", "")
            if (error.isNotEmpty()) {
                // The error "taken" maps to TAKEN, and any other non-empty error maps to OTHER.
                val errorResult = if (error == "taken") DispatchResult.TAKEN else DispatchResult.OTHER
                callback?.invoke(errorResult)
                return
            }

            // A reply with no nested call object ends here, again without calling back. On success
            // the call is activated by id and submitted, and the callback gets null.
            val call = callHandler.onCallUpdated(response, channel) ?: return

            channel.callStore?.activate(call.id)
            channel.callStore?.submit(call)

            callback?.invoke(null)
        }
    }

    class TakeCallByUserRequest(
        channel: CallChannel,
        callHandler: CallHandler,
        username: String,
        callback: ((DispatchResult?) -> Unit)?
    ) : TakeCallRequest(channel, callHandler, -1, callback) {
        /**
         * Sends the user name instead of an id; the -1 given to the parent only feeds the data
         * that this property replaces.
         */
        override val data: Map<String, Any?> = mapOf(
            "user" to username
        )
    }

    class EndCallRequest(
        override val channel: CallChannel,
        private val callId: Long,
        private val callActivity: Player?,
        private val backgroundRunner: Scheduler,
        reason: String?
    ) : ChannelRequest {
        override val name: String
            get() = "end_call"
        override val data: Map<String, Any?> = mapOf(
            "id" to callId,
            "reason" to reason
        )

        /**
         * Any non-null response, whatever it contains, removes the call from the store and posts
         * stopPlayback to the background runner.
         */
        override fun handleResponse(response: JSONObject?) {
            if (response == null) {
                return
            }

            channel.callStore?.removeById(callId)
            backgroundRunner.post { callActivity?.stopPlayback() }
        }
    }
}
