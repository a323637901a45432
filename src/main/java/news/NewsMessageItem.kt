package news

import app.channel.ChatEntry
import app.channel.NewsBot
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.message.MediaMessage

/**
 * Adapts a NewsItem into a MediaMessage. The id and the message id text are supplied by the
 * caller, not taken from the news item.
 */
class NewsMessageItem(
    news: NewsItem,
    private val text: String,
    private val id: Long
) : MediaMessage {
    /**
     * Holds news.id. getTimestamp() exposes this value, and NewsPayloadMessage passes it to
     * setTimeTaken.
     */
    private val timestamp: Long = news.id
    /**
     * The news title is served as the message text and the news body as the image.
     */
    private val content: CharSequence? = news.title
    private val contact: ChatEntry = news.contact
    private val time: Long = news.timestamp
    private val image: CharSequence? = news.body
    private val flags: Int = 8
    private val botId: String? = NewsBot.name
    private val tags: Array<String> = emptyArray()
    /**
     * Sorting uses the news item's timestamp.
     */
    private val sortKey: Long = time
    private val unreadCount: Long = -1L

    override fun getId(): Long = id

    fun getTimestamp(): Long = timestamp

    override fun getText(): CharSequence? = content

    override fun getContact(): Contact = contact

    override fun getTime(): Long = time

    override fun getImage(): CharSequence? = image

    override fun getFlags(): Int = flags

    override fun getMessageId(): String = text

    /**
     * Fixed values: no author, never pending or hidden, status 0, and a duration of -1.
     */
    override fun getAuthorContact(): Contact? = null
    override fun isPending(): Boolean = false
    override fun getStatus(): Int = 0
    override fun getDeliveryTime(): Long = 0L
    override fun getBackground(): Boolean = false
    override fun getRecordingId(): Long = 0L
    override fun getSource(): String? = null
    override fun getParentId(): String? = null
    override fun getDuration(): Int = -1
    override fun isHidden(): Boolean = false
    override fun getFileName(): String? = null
    override fun getServerId(): String? = null
    override fun getDescription(): String? = null
    override fun getHistory(): String? = null
    override fun getAuthor(): String? = null
    override fun getBotId(): String? = botId
    override fun getTags(): Array<String> = tags
    override fun getUnreadCount(): Long = unreadCount
    override fun getChannelUser(): ChannelUser? = null
    override fun getSortKey(): Long = sortKey
}
