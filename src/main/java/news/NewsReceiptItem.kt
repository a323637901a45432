/*
 * Represents a news receipt as a HistoryItem whose fields are all fixed at construction.
 * Constructor arguments fill the recipient, text, times and ids, and the remaining members return
 * constants. The message id is parsed once and reused as numericId, id and primaryId.
 */
package news

import app.channel.ChatEntry
import app.channel.NewsBot
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.message.HistoryItem

class NewsReceiptItem(
    contact: ChatEntry,
    text: String,
    messageId: String,
    timestamp: Long,
    receivedTime: Long,
    readTime: Long
) : HistoryItem {
    override val recipient: Contact = contact
    override val text = text
    override val messageId: String = messageId
    override val sentTime: Long = timestamp
    private val receivedTime: Long = receivedTime
    private val readTime: Long = readTime
    // A message id that is not numeric yields 0
    private val parsedId: Long = messageId.toLongOrNull() ?: 0L
    override val numericId: Long = parsedId
    override val kind = 1
    private val botId = NewsBot.name
    private val flags = 4096
    private val unreadCount = -1L

    override val background = false
    override val sessionId = ""
    override val authorId: String? = null
    override val outgoing = false
    override val mediaData: String? = null
    override val callId = -1L
    override val expireTime = 0L
    fun getFlags() = flags
    override val authorChannelUser: ChannelUser? = null
    /**
     * Always returns 0, while the timestamp argument is exposed through sentTime and
     * timestampMillis instead.
     */
    fun getTimeSent() = 0L
    override val timestampMillis = sentTime
    fun getOrder() = -1
    fun getBotId() = botId
    fun getReceivedTime() = receivedTime
    /**
     * toInt keeps only the low 32 bits of the parsed id, so ids above Int range differ from
     * numericId and primaryId.
     */
    override val id = parsedId.toInt()
    /**
     * address repeats the raw messageId string, including non-numeric ids that parse to 0 above.
     */
    override val address = messageId
    override val videoId: String? = null
    override val recipientCount = 0
    override val primaryId = parsedId
    override val relatedId = 0L
    fun isHidden() = false
    fun getReadTime() = readTime
    fun getUnreadCount() = unreadCount
}
