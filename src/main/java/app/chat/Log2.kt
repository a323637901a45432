/*
 * Process-wide holder for a single PttLinkState, plus static helpers that forward messages to the
 * global log sink at info, debug or error level. logError passes no throwable, while logException
 * passes the one given.
 */
package app.chat

import app.core2.AppState
import app.ui.AppGlobals
import kotlin.jvm.JvmStatic

object Log2 {

    private val pttState = PttLinkState()

    /**
     * The PTT links' state, one object for the process.
     */
    @JvmStatic
    fun getPttState(): PttLinkState = pttState

    @JvmStatic
    fun logInfo(message: String)
    {
        AppState.getConfig().let {
            AppGlobals.logSink.info(message)
        }
    }

    @JvmStatic
    fun logDebug(message: String)
    {
        AppState.getConfig().let {
            AppGlobals.logSink.debug(message)
        }
    }

    @JvmStatic
    fun logError(message: String)
    {
        AppState.getConfig().let {
            AppGlobals.logSink.error(message, null)
        }
    }

    @JvmStatic
    fun logException(message: String, ex: Throwable?)
    {
        AppState.getConfig().let {
            AppGlobals.logSink.error(message, ex)
        }
    }
}
