package app.message

import app.contacts.model.ChannelUser
import app.contacts.model.Contact

/**
 * The contact is never null here, while author and subchannel may be.
 */
interface BaseMessage {

    fun isIncoming(): Boolean
    fun getContact(): Contact
    fun getType(): Int
    fun getServerTime(): Long
    fun getAuthor(): ChannelUser?
    fun getDisplayName(): String?
    fun getTimestampMs(): Long
    fun getText(): String
    fun getTimeReceivedMs(): Long
    fun getSubchannel(): String?
    fun getBackground(): Boolean
    fun getPriority(): Int
}
