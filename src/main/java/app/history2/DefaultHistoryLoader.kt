/*
 * Loads a page of recent messages for the attached contact from a MessageHistory, scoring each
 * message with filterMessage. attachHistory must run first: until then history is null and
 * loadRecent returns null.
 */
package app.history2

import androidx.annotation.WorkerThread
import app.calls.CallChannel
import app.contacts.model.Contact
import app.history3.Message2

open class DefaultHistoryLoader : HistoryLoader {
    protected var contact: Contact? = null
        private set
    protected var includeAll: Boolean = false
        private set

    private var groupChat = false

    protected var history: MessageHistory? = null

    @WorkerThread
    override fun loadRecent(limit: Int): MediaPage? {
        // -9 is every bit set except the bit worth 8, while -1 sets all bits, so includeAll only
        // widens the mask.
        val types = if (!includeAll) -9 else -1
        // In group chats, messages other than type 65536 that have a server time count as 0
        return history?.loadMessages(contact, limit, types, null, ItemCounter { filterMessage(this, it) })
    }

    final override fun attachHistory(contact: Contact, includeAll: Boolean, history: MessageHistory) {
        this.contact = contact
        this.includeAll = includeAll
        this.history = history
        // True only for a CallChannel whose callStore exists and is sequential; any other contact
        // leaves group mode off.
        groupChat = (contact as? CallChannel)?.callStore?.sequential == true
    }

    protected fun getCache(): MessageHistory? {
        return history
    }

    companion object {
        @JvmStatic
        fun filterMessage(loader: DefaultHistoryLoader, item: Message2): Int =
            if (loader.groupChat && item.type != 65536 && item.serverTime != -1L) 0 else 1
    }
}
