package app.newconversations

import app.channel.ChatEntry
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.crypto.Cipher
import app.message.HistoryItem

/**
 * A text the client received (HistoryItem), read as the tracker's ChatMessage: its server id
 * (address) is its id and history id, the contact is the sender (or the channel it came in).
 * A text has no audio, key, status or flags of its own.
 */
class ReceivedText(private val item: HistoryItem) : ChatMessage {
    override fun getPayload(): ByteArray? = item.text.toByteArray()
    override fun isIncoming(): Boolean = item.isIncoming()
    override fun isRead(): Boolean = false
    override fun getStatus(): Int = 0
    override fun getDuration(): Long = 0
    override fun getType(): Int = item.kind
    override fun getSequence(): Long = item.numericId
    override fun getAuthor(): ChannelUser? = item.authorChannelUser
    override fun getTimestamp(): Long = item.sentTime
    override fun getContact(): Contact = item.contact
    override fun getText(): String? = item.text
    override fun getBackground(): Boolean = item.background
    override fun getKey(): Cipher? = null
    override fun getSenderName(): String? = item.authorId
    override fun getChannelName(): String? = if (item.contact.kind != ChatEntry.KIND_USER) item.contact.getName() else null
    override fun getHistoryId(): String? = item.address
    override fun getRecipient(): ChannelUser? = null
    override fun getRecipientName(): String? = item.contact.getName()
    override fun getId(): String = item.address
    override fun getFlags(): Int = 0
    override fun getReceivedTime(): Long = item.sentTime
    override fun getSize(): Long = item.text.length.toLong()
    override fun isArchived(): Boolean = false
    override fun getSubtype(): Int = 0
}
