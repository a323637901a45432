package app.logging

/**
 * Hands log entries on to the current log sink; AppGlobals repoints both targets whenever its
 * sink changes. Until then entries are dropped.
 */
class LogForwarder {
    var sinkInfo: (String) -> Unit = {}
    var sinkError: (String, Throwable?) -> Unit = { _, _ -> }

    companion object {
        @JvmField
        val instance = LogForwarder()
    }
}
