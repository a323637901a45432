package news

import app.channel.ChatEntry
import app.channel.NewsBot
import app.contacts.model.ChannelUser
import app.message.HistoryItem

/**
 * History entry for a news receipt. getId and getNumericId both return the id parsed from
 * messageId.
 */
class NewsReceiptItem(
    contact: ChatEntry,
    text: String,
    messageId: String,
    timestamp: Long,
    receivedTime: Long,
    readTime: Long
) : HistoryItem {
    private val contact = contact
    private val text = text
    private val messageId = messageId
    private val timestamp: Long = timestamp
    private val receivedTime: Long = receivedTime
    private val readTime: Long = readTime
    // A message id that is not numeric yields 0
    private val parsedId: Long = messageId.toLongOrNull() ?: 0L
    /**
     * For example, "42" gives 42. An out-of-range value such as "99999999999999999999" also gives
     * 0, because toLongOrNull returns null on overflow.
     */
    private val numericId: Long = parsedId
    private val kind = 1
    private val botId = NewsBot.name
    private val flags = 4096
    private val unreadCount = -1L

    /**
     * The timestamp, received time and read time pass through as given, while timeSent is always 0
     * and order is always -1.
     */
    override fun getBackground() = false
    override fun getNumericId() = numericId
    override fun getTimestamp() = timestamp
    override fun getServerId() = null as String?
    override fun getAuthor() = null
    override fun getFlags() = flags
    override fun getContact() = contact
    override fun getTimeSent() = 0L
    override fun getText() = text
    override fun getKind() = kind
    override fun getOrder() = -1
    override fun getBotId() = botId
    override fun getReceivedTime() = receivedTime
    override fun getId() = parsedId
    override fun getMessageId() = messageId
    override fun getChannelUser(): ChannelUser? = null
    override fun isHidden() = false
    override fun getReadTime() = readTime
    override fun getUnreadCount() = unreadCount
}
