/*
 * Parses the fields that incoming media messages share (ids, author, timestamp, call id and media
 * data) into a MediaMessage, which ImageMessage's parser then wraps.
 */
package app.messaging

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core.ServerClock
import app.core2.ImageUtils
import app.di2.AppUiModule
import app.message.BaseMessage
import app.message.MessageParser
import com.seldezo.ui.ActivityTransitionTracker
import org.json.JSONObject

class MediaMessage internal constructor(
    override val id: Int,
    override val recipient: Contact,
    override val authorId: String?,
    override val authorChannelUser: ChannelUser?,
    override val sentTime: Long,
    override val sessionId: String,
    override val background: Boolean,
    override val outgoing: Boolean,
    override val mediaData: String?,
    override val callId: Long
) : BaseMessage {
    class MediaMessageParser : MessageParser<MediaMessage> {
        override fun parse(
            json: JSONObject,
            contact: Contact,
            channelUser: ChannelUser?,
            outgoing: Boolean
        ): MediaMessage {
            val sessionId = json.optString("uid")
            val mediaData = json.optString("media_data")
            val messageId = if (json.isNull("message_id")) "" else json.optString("message_id")
            // A missing, null or non-numeric "message_id" gives id -1.
            val messageIdValue = messageId.toIntOrNull() ?: -1
            // Timestamps arrive in seconds and are tried in order: "sts", then "ts", then
            // "timestamp" for outgoing messages (0 if absent) or the device time for incoming
            // ones. For example, sts 0 and ts 5 give 5000.
            var ts = json.optLong("sts") * 1000
            if (ts < 1) {
                ts = json.optLong("ts") * 1000;
                if (ts < 1) {
                    ts = if (outgoing) json.optLong("timestamp", 0) * 1000 else ServerClock.getDeviceTime()
                }
            }
            val callId = json.optLong("call_id", -1)
            // The background value is read from the UI tracker's isActive at parse time, so it
            // reflects the UI state when the JSON was parsed.
            val background =
                (AppUiModule.provideUi() as ActivityTransitionTracker).isActive()
            val author =
                ImageUtils.emptyToNull(json.optString("author_full_name"))
            return MediaMessage(
                messageIdValue, contact, author, channelUser, ts,
                sessionId, background, outgoing, mediaData, callId
            )
        }
    }

    override val expireTime: Long = 0

    override val kind: Int = -1
}
