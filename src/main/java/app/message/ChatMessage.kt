package app.message

import app.contacts.model.ChannelUser
import app.crypto.Cipher

/**
 * A voice message: its codec and codec header, the packet duration, the key its audio is
 * encrypted with (null when plain) and the channel member who spoke. Header and key are
 * nullable-checked by callers.
 */
interface ChatMessage : BaseMessage {

    /** The codec id (MessageEncoder.codecToId). */
    val type: Int
    val header: ByteArray
    val duration: Int
    val key: Cipher?
    val subchannel: String?
    val sender: ChannelUser?
    val channel: Boolean
    val recordId: Long
    val videoId: String?
    val agc: Boolean
    val emergencyId: String?
    val latency: Long
    val version: Int
}
