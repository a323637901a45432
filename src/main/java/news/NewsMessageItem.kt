/*
 * Adapts a NewsItem into a MediaMessage so news can appear as chat history. The constructor copies
 * the item's fields once. Every getter returns one of those copies or a fixed default. All fields
 * are vals set at construction.
 */
package news

import app.channel.ChatEntry
import app.channel.NewsBot
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.message.MediaMessage

class NewsMessageItem(
    news: NewsItem,
    private val text: String,
    id: Long
) : MediaMessage {
    /**
     * toInt keeps only the low 32 bits, so an id of 4294967297 becomes 1.
     */
    override val id: Int = id.toInt()
    /**
     * timestamp carries the news item's id, while the news item's timestamp feeds time, sentTime,
     * sortKey and getSentMs.
     */
    override val timestamp: Long = news.id
    private val content: CharSequence? = news.title
    override val contact: ChatEntry = news.contact
    override val recipient: Contact = contact
    override val time: Long = news.timestamp
    override val sentTime: Long = time
    private val image: CharSequence? = news.body
    private val flags: Int = 8
    private val botId: String? = NewsBot.name
    private val tags: Array<String> = emptyArray()
    private val sortKey: Long = time
    private val unreadCount: Long = -1L

    fun getText(): CharSequence? = content

    fun getImage(): CharSequence? = image

    fun getFlags(): Int = flags

    /**
     * messageId comes from the text argument, and kind reports the fixed flags value 8.
     */
    override val messageId: String = text
    override val kind: Int = flags

    fun getAuthorContact(): Contact? = null
    fun isPending(): Boolean = false
    fun getStatus(): Int = 0
    fun getDeliveryTime(): Long = 0L
    override val background: Boolean = false
    fun getRecordingId(): Long = 0L
    override fun getSource(): String? = null
    fun getParentId(): String? = null
    fun getDuration(): Int = -1
    fun isHidden(): Boolean = false
    override fun getFileName(): String? = null
    override val sessionId: String = ""
    override fun getDescription(): String? = null
    fun getHistory(): String? = null
    override val authorId: String? = null
    fun getBotId(): String? = botId
    fun getTags(): Array<String> = tags
    fun getUnreadCount(): Long = unreadCount
    override val authorChannelUser: ChannelUser? = null
    fun getSortKey(): Long = sortKey
    override val outgoing: Boolean = false
    override val mediaData: String? = null
    override val callId: Long = -1L
    override val expireTime: Long = 0L
    override fun getUrl(): String? = null
    /**
     * Returns the same empty tags array, so there are never any paths.
     */
    override fun getPaths(): Array<String> = tags
    override fun getCaption(): String? = content?.toString()
    override fun getThumbnail(): String? = null
    override fun getDurationMs(): Long = -1L
    override fun getMimeType(): String? = null
    override fun getFileSize(): Long = 0L
    override fun getSentMs(): Long = time
    /**
     * The summary is the news body, the same value getImage returns.
     */
    override fun getSummary(): CharSequence? = image
    override fun getSizeBytes(): Int = 0
    override fun isDownloaded(): Boolean = false
    override fun getSender(): Contact? = null
}
