/*
 * Adds the "(SIGN IN UI)" prefix to info, debug, warn and error messages. Debug and error build
 * "prefix message" inline, while info and warn pass the prefix, a space, the message and the
 * delegate to LogWriter helpers. Level, clear, setLevel and getEntriesSince go straight to the
 * delegate unchanged.
 */
package app.ui

import app.chat.LogWriter
import app.chat.writeText

/**
 * Wrapper around a delegate logger that prefixes messages and forwards other calls.
 */
class PrefixedLogger(private val delegate: Logger) : Logger {
    private val prefix = "(SIGN IN UI)"

    override val level: Int
        get() = delegate.level

    override fun info(msg: String) {
        LogWriter.logConcatenated(prefix, " ", msg, delegate)
    }

    override fun clear() {
        delegate.clear()
    }

    override fun debug(msg: String) {
        delegate.debug("$prefix $msg")
    }

    override fun setLevel(level: Int) {
        delegate.setLevel(level)
    }

    override fun error(msg: String, err: Throwable?) {
        delegate.error("$prefix $msg", err)
    }

    override fun warn(msg: String) {
        writeText(prefix, " ", msg, delegate)
    }

    override fun getEntriesSince(sinceTimestamp: Long): LogSnapshot {
        return delegate.getEntriesSince(sinceTimestamp)
    }
}
