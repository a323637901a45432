/*
 * A read-only view of a client session: its event sink, logger, scheduler and channel factory,
 * plus status flags. ClientSessionState fills these from a SessionManager and app globals.
 */
package app.session

import app.core.Scheduler
import app.ui.EventSink
import app.ui.Logger

interface SessionState {
    val session: EventSink
    val settings: Logger
    val commandQueue: Scheduler
    val displayName: String?

    val channelFactory: ChannelFactory

    val isActive: Boolean
    val isReady: Boolean
    val isChatReady: Boolean
    val isEnabled: Boolean
    val isOnline: Boolean
    val isRegistered: Boolean
    val isRunning: Boolean
    val isLimited: Boolean
}
