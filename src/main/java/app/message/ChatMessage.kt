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

    // The names app.chat.IncomingMessage reads them under.
    val packetDuration: Int get() = duration
    val codec: Int get() = type
    val codecHeader: ByteArray get() = header
    /** The subchannel the message is spoken in ("admin" for a protected channel's admins). */
    val encoding: String? get() = subchannel
    val startTime: Long get() = timestamp
    /** The "is_intro" flag, which the parser hands in as channel. */
    val isPreRecorded: Boolean get() = channel
    /** The channel member who spoke. */
    val source: ChannelUser? get() = authorChannelUser
    /** Option bits for the stored item: the parsed message carries none. */
    val options: Int get() = 0

    /** A parsed message keeps no state that playback would refresh. */
    fun touch() {}
}
