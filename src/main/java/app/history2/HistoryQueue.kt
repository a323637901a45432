package app.history2

import app.chat.SessionManager
import java.util.UUID

/**
 * The message history of a client: the stored items of every conversation, their unread state
 * and the queue of messages waiting to be (re)sent.
 *
 * First cut: what SessionManager calls, and the id and retry-limit statics (Kotlin callers read
 * them as appId and limitForType, Java callers as getAppId and getLimitForType). The
 * MessageHistory members come with the history items (BaseItem and its subclasses).
 */
open class HistoryQueue(private val client: SessionManager) {
    /**
     * Unread items over all conversations; sent to the server as "cr" with the status.
     */
    @Volatile
    var unreadCount = 0
        private set

    /**
     * Marks the items of a type read (-1: every type, which clears the unread count); the
     * callback runs once it is done.
     */
    fun markAllRead(type: Int, flag: Boolean, callback: Runnable?) {
        if (type == -1) {
            unreadCount = 0
        }
        callback?.run()
    }

    companion object {
        /**
         * How many times a message is tried before it shows as failed; the same for every type.
         */
        private const val RETRY_LIMIT = 3

        /**
         * A new id for a history item or a message that has none yet: 32 hex digits, the length
         * BaseItem keeps as given.
         */
        @JvmStatic
        val appId: String
            get() = UUID.randomUUID().toString().replace("-", "")

        @JvmStatic
        @JvmName("getLimitForType")
        fun limitForType(type: Int): Int = RETRY_LIMIT
    }
}
