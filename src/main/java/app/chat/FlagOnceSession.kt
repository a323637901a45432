/*
 * Channel that reports its isolation flag only once: the first isIsolated call returns and clears
 * it, and stopping clears it as well.
 */
package app.chat

import app.channel.Channel2

internal class FlagOnceSession(name: String, private var pendingFlag: Boolean) : Channel2(name) {

    override fun onStop(flag: Boolean) {
        pendingFlag = false
        super.onStop(flag)
    }

    override fun isIsolated(): Boolean {
        val value = pendingFlag
        pendingFlag = false
        return value
    }
}
