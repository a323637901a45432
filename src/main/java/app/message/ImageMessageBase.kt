package app.message

import app.contacts.model.Contact

/**
 * An image message: where the image is stored (server id and the servers that hold it), its
 * caption, the subchannel it was sent in and its review state in moderated channels.
 */
interface ImageMessageBase : BaseMessage {
    val subchannel: String?
    val destinationName: String?
    val altServers: Array<String>
    val source: String?
    val ttsMillis: Long
    val resultCode: Int
    val extra: String?
    val pid: Long
    val isReviewPending: Boolean
    val reviewerName: String?
    val caption: String?
    /** The channel, null for a user. */
    val channel: Contact?
    val messageTime: Long
    val text: CharSequence?
    val imageData: CharSequence?
}
