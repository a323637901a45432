/*
 * Adapts a SessionManager to SessionState, and every property is read fresh on each access rather
 * than cached. Most flags and handles forward to a SessionManager member. isLimited, settings and
 * channelFactory read app-wide state instead.
 */
package app.session

import app.core2.AppState
import app.chat.SessionManager
import app.core.Scheduler
import app.ui.AppGlobals
import app.ui.EventSink
import app.ui.Logger

class ClientSessionState(private val client: SessionManager) : SessionState {
    override val isActive: Boolean
        get() = client.isActive()

    /**
     * True whenever the app's lazy timers are not idle, regardless of the client.
     */
    override val isLimited: Boolean
        get() = !AppState.getLazyTimers().isIdle()

    override val session: EventSink
        get() = client

    override val isChatReady: Boolean
        get() = client.isAccountReady()

    /**
     * isRegistered maps to isLoggedIn and isOnline to isSignedIn, so the names differ between the
     * two types.
     */
    override val isRegistered: Boolean
        get() = client.isLoggedIn()

    override val isOnline: Boolean
        get() = client.isSignedIn()

    override val settings: Logger
        get() = AppGlobals.logSink

    override val commandQueue: Scheduler
        get() = client.commandQueueRunner

    override val displayName: String?
        get() = client.getDraft()

    /**
     * Each read builds a new ChannelFactoryImpl from whatever AppGlobals holds at that moment.
     */
    override val channelFactory: ChannelFactory
        get() = ChannelFactoryImpl(AppGlobals.session, AppGlobals.customizations)

    override val isReady: Boolean
        get() = client.isInitialized()

    override val isRunning: Boolean
        get() = client.isRunning()

    override val isEnabled: Boolean
        get() = client.isAvailable()
}
