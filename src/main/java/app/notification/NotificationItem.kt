/*
 * Holds one entry of a notification. The entry is built either from raw fields or from a message,
 * and only the second constructor keeps the message. formatText builds the display line from the
 * type, the text and a label from a ConversationFactory. equals and hashCode cover the constructor
 * fields only, so the mutable message and handled are left out.
 */
package app.notification

import app.contacts.model.ChannelUser
import app.language.TextFormatter
import app.core2.ImageUtils
import app.history4.HistoryTextFactory
import app.message.BaseMessage
import app.message.ConversationFactory
import app.message.HistoryItem
import app.messaging.MessageInfo
import app.util2.StringUtils

class NotificationItem @JvmOverloads constructor(
    val type: Int,
    val author: ChannelUser?,
    val timestamp: Long,
    val text: String?,
    val locale: TextFormatter,
    val id: String? = null
) {

    /**
     * The timestamp is fixed at 0, and text is taken only from a HistoryItem.
     */
    constructor(message: BaseMessage, locale: TextFormatter, id: String?) : this(
        message.kind,
        message.authorChannelUser,
        0,
        message.let { (it as? HistoryItem)?.text },
        locale,
        id
    ) {
        this.message = message
    }

    /**
     * Mutable flag that is outside equality, so changing it never changes equals or hashCode.
     */
    var handled = false

    var message: BaseMessage? = null

    fun formatText(
        symbolPrefix: String?,
        suffix: Boolean,
        displayNames: ConversationFactory,
        inForeground: Boolean
    ): String {
        // Only types 8 and 4096 pass through HistoryTextFactory with the prefix and suffix; other
        // types use the raw text.
        var formatted: String? = if (
            type == 8 ||
            type == 4096
        ) {
            HistoryTextFactory.buildNotificationText(symbolPrefix, suffix, text, locale)
        } else {
            text
        }
        // Empty text falls back to a localized default for types 2, 1, 8 and 512; any other type
        // gets an empty string.
        if (ImageUtils.isEmpty(formatted)) {
            formatted = when (type) {
                2 -> locale.lookupString("default_call_alert_text")
                1 -> locale.lookupString("notification_audio_message")
                8 -> locale.lookupString("notification_image_message")
                512 -> locale.lookupString("notification_location_message")
                else -> ""
            }
        }
        // A null message is passed on to createItem as is, so with ContactResolver it yields no
        // label.
        val label = displayNames.createItem(message, inForeground)?.label
        if (label != null) {
            // Example: label L and text T fill the channel template, with %name% becoming L and
            // %value% (matched ignoring case) becoming T.
            formatted = locale
                .lookupString("notification_channel_message")
                .replace("%name%", label)
                .replace("%value%", formatted!!, true)
        }
        // A null result from flattening becomes an empty string.
        return StringUtils.flattenWhitespace(formatted) ?: ""
    }

    fun hasAttachmentUrl(): Boolean {
        val item = message as? MessageInfo
        // True only when the message is a MessageInfo whose displayName is set.
        return item?.displayName != null
    }

    /**
     * Two items built from different messages with equal fields compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationItem) return false

        if (type != other.type) return false
        if (author != other.author) return false
        if (timestamp != other.timestamp) return false
        if (text != other.text) return false
        if (locale != other.locale) return false
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (author?.hashCode() ?: 0)
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + locale.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NotificationItem(type=$type, author=$author, timestamp=$timestamp, text=$text, locale=$locale, id=$id)"
    }

}
