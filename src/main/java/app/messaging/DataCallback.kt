/*
 * Declares the callback through which a received image message is delivered along with its contact
 * and media, and by which raw bytes are fetched from a URL.
 */
package app.messaging

import app.channel.ChatEntry
import app.history2.RemoteMedia
import app.message.ImageMessageBase

interface DataCallback {
    fun onMessageReceived(
        message: ImageMessageBase?,
        contact: ChatEntry,
        remoteMedia: RemoteMedia?,
        isSmall: Boolean,
        fallbackId: String?,
        notifyUser: Boolean
    )

    fun readBytes(url: CharSequence, callback: (ByteArray?) -> Unit)
}
