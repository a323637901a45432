/*
 * Adds alert fields to a parsed chat history item by delegating every HistoryItem member to it and
 * also exposing MessageInfo. The parser builds the base item with the chat-message parser and then
 * reads the alert fields from the same JSON object.
 */
package app.messaging

import app.channel.Channel2
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.message.HistoryItem
import app.message.MessageParser
import org.json.JSONObject

/**
 * Alert message wrapper.
 */
class AlertMessage(
    private val delegate: HistoryItem,
    private val message: String,
    private val level: Int,
    private val broadcast: Boolean,
    private val emergencyId: String?
) : HistoryItem by delegate, MessageInfo {

    override val type: Int = 2
    /**
     * The display name is the emergency id from the JSON, not a contact name.
     */
    override val displayName: String? get() = emergencyId
    override fun getStatus(): Int = level
    override fun getMessage(): String = message
    override fun isBroadcast(): Boolean = broadcast

    class AlertMessageParser : MessageParser<AlertMessage> {
        override fun parse(json: JSONObject, contact: Contact, channelUser: ChannelUser?, outgoing: Boolean): AlertMessage {
            val chatMessage = ChatMessage.Parser().parse(json, contact, channelUser, outgoing)
            val message = json.optString("message", "")
            // Only Channel2 contacts carry a level, defaulting to 1. All other contacts get 0.
            val level = if (contact is Channel2) json.optInt("level", 1) else 0
            val broadcast = json.optBoolean("broadcast")
            val emergencyId = json.optString("emergency_id")
            return AlertMessage(chatMessage, message, level, broadcast, emergencyId)
        }
    }
}
