package news

import app.history2.ImageCache
import app.history2.MessageBuilder
import app.history2.RemoteMedia
import app.history2.StreamBuffer
import app.message.MediaMessage

/**
 * Holds the payload bytes until the first loadFrom hands them to the cache.
 */
class NewsPayloadMessage(
    item: NewsMessageItem,
    private var payload: ByteArray?
) : RemoteMedia(item) {
    private var delivered = false

    init {
        setTimeTaken(item.getTimestamp())
        retryCount = 2
        size = 1
    }

    override fun loadFrom(
        imageSource: StreamBuffer?,
        cache: ImageCache?
    ): Boolean {
        // Once the payload is consumed, or if none was given, this reports success without
        // touching the cache.
        val raw = payload ?: return true
        val result = if (cache != null) cache.cacheImages(this, raw, raw) else null
        // Cleared even when the cache is null, so any later call returns true.
        payload = null
        return !result.isNullOrEmpty()
    }

    override fun setDelivered(value: Boolean) {
        delivered = value
    }

    override fun isDelivered(): Boolean = delivered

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
