package app.messaging

import app.message.HistoryItem

/**
 * An alert: a text message with its alert text, level (status), type and whether it went to the
 * whole channel; the display name is the emergency it belongs to.
 */
interface MessageInfo : HistoryItem {
    fun isBroadcast(): Boolean
    override val displayName: String?
    fun getStatus(): Int
    val type: Int
    fun getMessage(): String
}
