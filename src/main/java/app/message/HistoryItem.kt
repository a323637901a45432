package app.message

/**
 * A text message: its text, the address (server id) it came under, and the ids that tie it to
 * the message it answers. All timestamps are Longs in milliseconds.
 */
interface HistoryItem : BaseMessage {

    val videoId: String?
    val numericId: Long
    val timestampMillis: Long
    val recipientCount: Int
    val text: String
    val primaryId: Long
    val relatedId: Long
    val address: String
}
