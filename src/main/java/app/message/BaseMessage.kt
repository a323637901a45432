package app.message

import app.contacts.model.ChannelUser
import app.contacts.model.Contact

/**
 * A message sent to or received from a contact. The properties are the ones its implementers
 * (app.messaging.MediaMessage and the messages that wrap one) override; contact, timestamp and
 * isIncoming read them under the names the older callers use. The contact is never null here,
 * while author and subchannel may be.
 */
interface BaseMessage {
    val id: Int
    val recipient: Contact
    val authorId: String?
    val authorChannelUser: ChannelUser?
    /** Milliseconds. */
    val sentTime: Long
    val sessionId: String
    val background: Boolean
    val outgoing: Boolean
    val mediaData: String?
    /** The dispatch call the message belongs to, -1 when none. */
    val callId: Long
    val expireTime: Long
    val kind: Int

    val contact: Contact get() = recipient
    val timestamp: Long get() = sentTime
    fun isIncoming(): Boolean = !outgoing

    // The names the message wrappers (app.messaging) read their source under.
    val time: Long get() = sentTime
    val date: Long get() = sentTime
    val serverTime: Long get() = sentTime
    val isOutgoing: Boolean get() = outgoing
    val isOwn: Boolean get() = outgoing
    val location: Contact get() = recipient
    val user: ChannelUser? get() = authorChannelUser
    val group: ChannelUser? get() = authorChannelUser
    val contactName: String? get() = recipient.getName()
    val channelUser: ChannelUser? get() = authorChannelUser
    val author: String? get() = authorId
    val authorName: String? get() = authorId
    val displayName: String? get() = authorId
    val messageId: String? get() = id.toString()
    /** The server's id of the message ("uid"). */
    val serverId: String get() = sessionId
    val sourceType: Int get() = kind
    val priority: Int get() = 0
    val weight: Long get() = sentTime
    val silent: Boolean get() = false
}
