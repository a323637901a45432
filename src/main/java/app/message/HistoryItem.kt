package app.message

/**
 * All timestamps are Longs; getId is a Long identifier.
 */
interface HistoryItem : BaseMessage {

    fun getExtra(): String?
    fun getId(): Long
    fun getSentAt(): Long
    fun getCount(): Int
    fun getDetail(): String
    fun getModifiedAt(): Long
    fun getCreatedAt(): Long
}
