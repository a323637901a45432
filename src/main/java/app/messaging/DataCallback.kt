package app.messaging

import app.channel.ChatEntry
import app.history2.RemoteMedia
import app.message.ImageMessageBase

interface DataCallback {
    fun onMessageReceived(
        item: ImageMessageBase?,
        contact: ChatEntry,
        inbox: RemoteMedia?,
        flagged: Boolean,
        errorPrefix: String?,
        tinting: Boolean
    )

    /**
     * The result arrives through the callback and may be null.
     */
    fun readBytes(url: CharSequence, callback: (ByteArray?) -> Unit)
}
