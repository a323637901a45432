/*
 * A process-wide map from username to WebRtcAgc in which each single call is synchronized.
 * Registering a username again replaces its instance. clearAll and the InvertedEntry reset both
 * empty the map without flushing the instances.
 */
package com.seldezo.platform.audio

import util.InvertedEntry
import java.util.Collections
import kotlin.jvm.JvmStatic

object WebRtcAgcRegistry : InvertedEntry {
    private val agcsByUsername: MutableMap<String, WebRtcAgc> = Collections.synchronizedMap(HashMap<String, WebRtcAgc>())

    @JvmStatic
    fun register(agc: WebRtcAgc, username: String) {
        agcsByUsername[username] = agc
    }

    @JvmStatic
    fun find(username: String): WebRtcAgc? = agcsByUsername[username]

    @JvmStatic
    fun clearAll() {
        agcsByUsername.clear()
    }
    override fun reset() {
        agcsByUsername.clear()
    }
}
