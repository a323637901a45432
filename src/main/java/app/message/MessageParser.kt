package app.message

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import org.json.JSONObject

interface MessageParser<T : BaseMessage> {

    /**
     * The author may be null; outgoing is passed through to the parser. Null when the JSON
     * gives no message, as for an unknown command or a channel message from an offline channel.
     */
    fun parse(
        json: JSONObject,
        contact: Contact,
        author: ChannelUser?,
        outgoing: Boolean
    ): T?
}
