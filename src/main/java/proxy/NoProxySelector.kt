/*
 * Selector that sends every non-null URI directly, with no proxy, and rejects a null URI.
 */
package proxy

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * A [ProxySelector] that always selects [Proxy.NO_PROXY].
 */
object NoProxySelector : ProxySelector() {
    /**
     * Returns a one-item list that holds NO_PROXY; a null uri throws IllegalArgumentException
     * instead.
     */
    override fun select(uri: URI?) = uri?.let {
        listOf(Proxy.NO_PROXY)
    } ?: throw IllegalArgumentException("uri must not be null")

    /**
     * Failed connections are ignored, since there is no proxy to mark as unavailable.
     */
    override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) = Unit
}
