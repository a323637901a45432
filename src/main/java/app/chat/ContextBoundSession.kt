/*
 * Cached item that keeps header and chunk bytes in memory along with a pause flag. It holds its
 * outgoing message only by weak reference, so the cache does not keep that message alive.
 */
package app.chat

import app.history2.CachedItem
import java.lang.ref.WeakReference

class ContextBoundSession(context: OutgoingMessage) : CachedItem() {

    private var cachedChunks: List<ByteArray>? = null
    private var cachedBytes: ByteArray? = null
    private var paused: Boolean = false
    private val contextRef = WeakReference(context)

    override val isEncrypted: Boolean get() {
        val context = contextRef.get()
        // Encrypted only if the parent says so and the message, while still reachable, can retry;
        // once the message is collected, only the parent's flag counts.
        return super.isEncrypted && (context == null || context.canRetry())
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    override fun getChunks(): List<ByteArray>? = cachedChunks

    override fun getHeader(): ByteArray? = cachedBytes

    fun isPaused(): Boolean = paused

    override fun setChunks(list: List<ByteArray>?) {
        cachedChunks = list
    }

    override fun setHeader(bytes: ByteArray?) {
        cachedBytes = bytes
    }
}
