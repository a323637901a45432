/*
 * Wraps a chat message together with an optional sender name and forwards every read to the
 * wrapped message except the timestamp. The timestamp is fixed once at construction. Equality and
 * hashing use the id, the sequence and that fixed timestamp, which is how Conversation.addMessage
 * drops repeated messages.
 */
package app.newconversations

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core.ServerClock
import app.crypto.Cipher
import app.ui.NamedItem

class WrappedMessage(private val message: ChatMessage, val sender: NamedItem?) : ChatMessage {
  /**
   * A zero timestamp is replaced by the device time at wrap time. Two wrappers of the same
   * zero-timestamp message made at different moments therefore get different timestamps and do not
   * compare equal.
   */
  private val timestamp: Long = if (message.getTimestamp() != 0L) message.getTimestamp() else ServerClock.getDeviceTime()

  override fun getPayload(): ByteArray? {
    return message.getPayload()
  }

  override fun isIncoming(): Boolean {
    return message.isIncoming()
  }

  override fun isRead(): Boolean {
    return message.isRead()
  }

  override fun getStatus(): Int {
    return message.getStatus()
  }

  override fun getDuration(): Long {
    return message.getDuration()
  }

  override fun getType(): Int {
    return message.getType()
  }

  override fun getSequence(): Long {
    return message.getSequence()
  }

  override fun getAuthor(): ChannelUser? {
    return message.getAuthor()
  }

  override fun getTimestamp(): Long {
    return timestamp
  }

  override fun getContact(): Contact {
    return message.getContact()
  }

  override fun getText(): String? {
    return message.getText()
  }

  override fun getBackground(): Boolean {
    return message.getBackground()
  }

  override fun getKey(): Cipher? {
    return message.getKey()
  }

  override fun getSenderName(): String? {
    return message.getSenderName()
  }

  override fun getChannelName(): String? {
    return message.getChannelName()
  }

  override fun getHistoryId(): String? {
    return message.getHistoryId()
  }

  override fun getRecipient(): ChannelUser? {
    return message.getRecipient()
  }

  override fun getRecipientName(): String? {
    return message.getRecipientName()
  }

  override fun getId(): String {
    return message.getId()
  }

  override fun getFlags(): Int {
    return message.getFlags()
  }

  override fun getReceivedTime(): Long {
    return message.getReceivedTime()
  }

  override fun getSize(): Long {
    return message.getSize()
  }

  override fun isArchived(): Boolean {
    return message.isArchived()
  }

  override fun getSubtype(): Int {
    return message.getSubtype()
  }

  /**
   * The sender is ignored, so wrappers with the same id, sequence and timestamp are equal even
   * when their senders differ.
   */
  override fun equals(other: Any?): Boolean {
    return other is WrappedMessage && this.getId() == other.getId() && this.getSequence() == other.getSequence() &&
        this.timestamp == other.timestamp
  }

  override fun hashCode(): Int {
    // Combines the same three values as equals, as result = 31 * (31 * idHash + sequenceHash) +
    // timestampHash, so equal wrappers always hash alike.
    var result = getId().hashCode()
    result = 31 * result + getSequence().hashCode()
    result = 31 * result + timestamp.hashCode()
    return result
  }
}
