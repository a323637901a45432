/*
 * Builds a text history item on top of a parsed MediaMessage, forwarding every BaseMessage member
 * to that wrapped message while keeping its own text, id, time, address and recipient values.
 * Parser parses the MediaMessage from the same JSON first, then picks the id, time and address by
 * whether the contact is a ChatUser.
 */
package app.messaging

import app.channel.Channel2
import app.channel.ChatUser
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.message.BaseMessage
import app.message.HistoryItem
import app.message.MessageParser
import org.json.JSONObject

class ChatMessage(
    private val base: MediaMessage,
    override val text: String,
    override val address: String,
    override val videoId: String?,
    override val numericId: Long,
    override val timestampMillis: Long,
    override val primaryId: Long,
    override val recipientCount: Int,
    override val relatedId: Long
) : BaseMessage by base, HistoryItem {
    override val priority: Int get() = base.priority
    val itemType: Int get() = 4096
    /**
     * Reports timestampMillis, not the wrapped message's timestamp, so for non-ChatUser contacts
     * this is the "ts" value scaled to milliseconds.
     */
    override val time: Long get() = timestampMillis
    override val contact: Contact get() = base.contact
    override val background: Boolean get() = base.background
    val sender: String? get() = base.author
    override val channelUser: ChannelUser? get() = base.channelUser
    override val author: String? get() = base.author
    override val serverTime: Long get() = base.serverTime
    override val silent: Boolean get() = base.silent

    val extraTime: Long get() = 0

    class Parser : MessageParser<ChatMessage> {
        override fun parse(
            json: JSONObject,
            contact: Contact,
            channelUser: ChannelUser?,
            outgoing: Boolean
        ): ChatMessage {
            val mediaMessage = MediaMessage.MediaMessageParser().parse(json, contact, channelUser, outgoing)
            // A missing "message" key gives empty text rather than null.
            val message = json.optString("message", "")

            val id: Long
            val timestampMillis: Long
            val address: String
            val videoId: String?
            if (contact is ChatUser) {
                // ChatUser messages take their id from "id" and reuse the media message's
                // timestamp and server id.
                id = json.optLong("id")
                timestampMillis = mediaMessage.timestamp
                address = mediaMessage.serverId
                videoId = null
            } else {
                // Other contacts use "ts" as both id and seconds timestamp, so ts 1700 gives
                // timestampMillis 1700000 and address "1700".
                id = json.optLong("ts")
                timestampMillis = 1000 * id
                address = id.toString()
                videoId = json.optString("vid")
            }
            val pid = json.optLong("pid")
            // optLong yields 0 for a missing "pid", so primaryId then falls back to the id chosen
            // above.
            val primaryId = if (pid != 0L) pid else id
            // Only Channel2 contacts read "recipients", and a missing key gives 0; every other
            // contact counts as one recipient.
            val recipientCount = if (contact is Channel2) json.optInt("recipients") else 1

            val relatedId = json.optLong("rid")

            return ChatMessage(mediaMessage, message, address, videoId, id, timestampMillis, primaryId, recipientCount, relatedId)
        }
    }
}
