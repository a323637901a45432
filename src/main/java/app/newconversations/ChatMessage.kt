package app.newconversations

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.crypto.Cipher

/**
 * A received text as the new-conversations tracker keeps it (WrappedMessage wraps one): the
 * members WrappedMessage hands on. ReceivedText reads them from the client's text messages.
 */
interface ChatMessage {
    fun getPayload(): ByteArray?
    fun isIncoming(): Boolean
    fun isRead(): Boolean
    fun getStatus(): Int
    fun getDuration(): Long
    fun getType(): Int
    fun getSequence(): Long
    fun getAuthor(): ChannelUser?
    fun getTimestamp(): Long
    fun getContact(): Contact
    fun getText(): String?
    fun getBackground(): Boolean
    fun getKey(): Cipher?
    fun getSenderName(): String?
    fun getChannelName(): String?
    fun getHistoryId(): String?
    fun getRecipient(): ChannelUser?
    fun getRecipientName(): String?
    fun getId(): String
    fun getFlags(): Int
    fun getReceivedTime(): Long
    fun getSize(): Long
    fun isArchived(): Boolean
    fun getSubtype(): Int
}
