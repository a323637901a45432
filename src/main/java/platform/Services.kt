package platform

import app.calls.CallContext
import app.core2.AppState
import dispatch.DispatchEnvironment
import scope.ApplicationScope

/**
 * Services the screens look up. The dispatch environment is built on first use, for the session
 * that is current then, and shared afterwards.
 */
object Services {
    @get:JvmName("dispatchServiceValue")
    private val dispatchService: CallContext by lazy { DispatchEnvironment(AppState.getClient()!!, ApplicationScope) }

    @JvmStatic
    fun getDispatchService(): CallContext = dispatchService
}
