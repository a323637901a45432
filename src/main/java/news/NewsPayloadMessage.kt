package news

import app.history2.ImageCache
import app.history2.MessageBuilder
import app.history2.RemoteMedia
import app.history2.StreamBuffer
import app.message.MediaMessage

/**
 * Holds the payload bytes until the first writeTo hands them to the cache.
 */
class NewsPayloadMessage(
    item: NewsMessageItem,
    private var payload: ByteArray?
) : RemoteMedia(item) {
    init {
        setTimeTaken(item.timestamp)
        setRetryCount(2)
        size = 1
    }

    override fun writeTo(
        imageSource: StreamBuffer?,
        cache: ImageCache?
    ): Boolean {
        // Once the payload is consumed, or if none was given, this reports success without
        // touching the cache.
        val raw = payload ?: return true
        val result = if (cache != null) cache.load(this, raw, raw) else null
        // Cleared even when the cache is null, so any later call returns true.
        payload = null
        return !result.isNullOrEmpty()
    }

    // The delivered flag is BaseItem's (setDelivered), read back as isSent.
    fun isDelivered(): Boolean = isSent()

    /**
     * Only a NewsMessageItem keeps the bytes. Any other message gets a plain RemoteMedia and the
     * bytes are ignored.
     */
    object NewsMessageFactory : MessageBuilder {
        override fun createMessage(message: MediaMessage, bytes: ByteArray?): RemoteMedia {
            return if (message is NewsMessageItem) {
                NewsPayloadMessage(message, bytes)
            } else {
                RemoteMedia(message)
            }
        }
    }
}
