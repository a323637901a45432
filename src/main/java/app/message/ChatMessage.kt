package app.message

import app.contacts.model.ChannelUser
import app.crypto.Cipher

/**
 * Payload, key and owner are nullable, so callers must check them before use.
 */
interface ChatMessage : BaseMessage {

    fun getGroupId(): Long
    fun getExpiresAt(): Long
    fun getChannelName(): String?
    fun getOwner(): ChannelUser?
    fun getReplyTo(): String?
    fun getPayload(): ByteArray?
    fun getFlags(): Int
    fun getKey(): Cipher?
    fun getTagline(): String?
    fun getVersion(): Int
    fun isEdited(): Boolean
    fun isSecure(): Boolean
}
