package app.messaging

import app.message.HistoryItem

/**
 * A history entry that also exposes an enabled flag, a display name and a status.
 */
interface MessageInfo : HistoryItem {
    fun isEnabled(): Boolean
    override val displayName: String?
    val status: Int
}
