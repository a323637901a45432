/*
 * Singleton chat user for the news bot, with a fixed name and its own profile, allowed history
 * actions, badges and flags.
 */
package app.channel

import app.contacts.model.ContactAction
import app.message.MessageAction
import app.profile2.Peer

object NewsBot : ChatUser("f##") {
    override fun getHistory(): List<MessageAction> =
        listOf(
            MessageAction.DELETE,
            MessageAction.MEDIA_CONTROL
        )

    override fun createStore(): Peer {
        return NewsBotInfo
    }

    override val label: String
        get() = BOT_NAME

    override fun isHidden(): Boolean {
        return false
    }

    override val badges: List<ContactAction>
        get() = directMessageRoles

    /**
     * A singleton, so a clone is the same instance.
     */
    override fun clone(): ChatEntry {
        return this
    }

    override fun isBlockingMe(): Boolean {
        return true
    }

    override fun isQuiet(): Boolean = true

    override fun isOfficial(): Boolean = true

    override fun isBot(): Boolean = true

    /**
     * Whether a conversation name is the news bot's.
     */
    fun isNews(name: String?): Boolean = name != null && name == this.name

    /**
     * Holds every ContactAction except DIRECT_NON_VOICE_MESSAGE, which the init block removes.
     * This declaration must stay above the init block, because Kotlin runs initializers in source
     * order.
     */
    private val directMessageRoles: MutableList<ContactAction> =
        ArrayList<ContactAction>(ContactAction.values().toList())

    private const val BOT_NAME: String = "news_bot"

    init {
        directMessageRoles.remove(ContactAction.DIRECT_NON_VOICE_MESSAGE)
    }
}
