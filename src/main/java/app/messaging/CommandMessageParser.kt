/*
 * Turns an incoming command JSON object into a message by choosing a parser from its "command"
 * field and passing it the contact, author and direction. The author is the supplied channel user,
 * or else a regular user built from "author" and "author_full_name".
 */
package app.messaging

import app.channel.BaseChannelUser
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.contacts.model.ContactList
import app.message.BaseMessage
import app.message.MessageParser
import app.ui.AppGlobals
import org.json.JSONObject

class CommandMessageParser(
    private val contacts: ContactList,
    private val context: MessagingContext
) : MessageParser<BaseMessage> {
    override fun parse(
        json: JSONObject,
        contact: Contact,
        channelUser: ChannelUser?,
        outgoing: Boolean
    ): BaseMessage? {
        var author: ChannelUser? = channelUser
        val fromName = json.optString("author")
        val fullName = json.optString("author_full_name")
        // A supplied channel user always wins, and the JSON author is used only when none was
        // given and the name is non-empty.
        if (!fromName.isNullOrEmpty() && author == null) {
            author = BaseChannelUser.createRegularUser(fromName, fullName)
        }

        val command = json.optString("command")
        val parser: MessageParser<out BaseMessage>? = when (command) {
            "text_message", "channel_text_message" -> ChatMessage.Parser()
            "message" -> IncomingMessage.Parser(contacts)
            "send_location" -> LocationMessage.LocationParser()
            "alert", "channel_alert" -> AlertMessage.AlertMessageParser()
            "image" -> ImageMessage.ImageMessageParser(context, command)
            else -> null
        }
        // An unknown command yields null through the safe call, and any Throwable from a
        // sub-parser is logged with the command and also yields null.
        return try {
            parser?.parse(json, contact, author, outgoing)
        } catch (t: Throwable) {
            AppGlobals.logSink.error("(MESSAGE) Failed to parse message JSON for $command", null)
            null
        }
    }
}
