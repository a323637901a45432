package platform

import app.calls.CallContext
import app.chat.SessionManager
import app.core2.AppState
import dispatch.DispatchEnvironment
import scope.ApplicationScope

/**
 * Services the screens look up. The dispatch environment is built for the client when the app
 * has set it up (SeldezoBaseApplication.onSessionReady), or on first use before that, and shared
 * afterwards.
 */
object Services {
    private var dispatchService: CallContext? = null
    private var dispatchClient: SessionManager? = null

    /**
     * Builds the dispatch environment of the client, or returns the one already built for it: it follows the client's events.
     */
    @JvmStatic
    @Synchronized
    fun startDispatch(client: SessionManager): CallContext =
        dispatchService?.takeIf { dispatchClient === client }
            ?: DispatchEnvironment(client, ApplicationScope).also { dispatchService = it; dispatchClient = client }

    @JvmStatic
    @Synchronized
    fun getDispatchService(): CallContext = dispatchService ?: startDispatch(AppState.getClient()!!)
}
