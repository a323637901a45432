/*
 * Logging contract with a numeric level, per-severity methods, clearing and snapshots; the
 * one-argument error forwards a null throwable, and w forwards to warn.
 */
package app.ui

interface Logger {
    val level: Int

    fun info(msg: String)
    fun clear()
    fun debug(msg: String)
    fun setLevel(newLevel: Int)
    fun error(msg: String, err: Throwable?)
    /** An error with no exception to show. */
    fun error(msg: String) = error(msg, null)
    fun warn(msg: String)
    fun w(msg: String) = warn(msg)
    fun getEntriesSince(sinceTimestamp: Long): LogSnapshot
}
