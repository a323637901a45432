package app.messaging

import app.chat.SessionManager
import app.connection.KeepaliveListener
import app.core.Scheduler

/**
 * Required host operations for background message processing.
 */
interface BackgroundHost : KeepaliveListener {
    /**
     * Controller used by background message processing.
     */
    fun getService(): SessionManager
    /**
     * Scheduler that background message work runs on.
     */
    fun getBackgroundRunner(): Scheduler
}
