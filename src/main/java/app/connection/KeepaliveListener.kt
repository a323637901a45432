/*
 * Declares callbacks to read a Network status, pause, or stop.
 */
package app.connection

interface KeepaliveListener {
    fun getStatus(): Network

    fun pause()

    fun stop()
}
