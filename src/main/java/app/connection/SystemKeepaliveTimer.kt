package app.connection

import android.os.SystemClock
import app.ui.AppGlobals
import app.ui.Logger

/**
 * Implements keepalive functionality with
 * [android.os.SystemClock.elapsedRealtime] as the realtime clock source to
 * count elapsed time and [app.ui.Logger] as the application's logger.
 */
class SystemKeepaliveTimer : KeepaliveTimer() {
    override val logger: Logger
        get() = AppGlobals.logSink

    /**
     * Counts milliseconds since boot, including deep sleep, so timeouts keep advancing while the
     * device sleeps.
     */
    override val elapsedRealtime: Long
        get() = SystemClock.elapsedRealtime()
}
