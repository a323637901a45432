package app.messaging

import app.chat.SessionManager
import app.connection.KeepaliveListener
import app.core.Scheduler
import app.core2.TimerManager

/**
 * Supplies the app controller and the shared background runner, delegating keepalive calls to the wrapped listener.
 */
class BackgroundEnvironment(
    private val owner: SessionManager,
    private val inner: KeepaliveListener
) : BackgroundHost, KeepaliveListener by inner {
    /**
     * Keepalive calls go to inner through delegation; only these two methods are supplied here.
     */
    override fun getService(): SessionManager = owner
    override fun getBackgroundRunner(): Scheduler {
        // Looked up on every call rather than stored.
        return TimerManager.getInstance().snapshot
    }
}
