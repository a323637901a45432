/*
 * Packs a target, an argument and an action code into a Runnable that can be posted and run later.
 * run casts target and argument to the types its branch expects, so a mismatched pair throws
 * ClassCastException.
 */
package app.chat

import analytics.VerifiedProperties
import app.ui.AppGlobals

// Runs one of several deferred actions, chosen by [action].
class RunnableCommand(
    val target: Any,
    val argument: Any,
    val action: Int
) : java.lang.Runnable {
    override fun run() {
        when (action) {
            0 -> SessionManager.deliverUpdate((target as SessionManager), argument as String)
            1 -> VerifiedProperties.handleCallResult((target as UserInfoRequest), argument as VerifiedProperties)
            else -> {
                val cmd: LocationUpdateRequest = target as LocationUpdateRequest
                if (cmd.getError() == null) {
                    AppGlobals.logSink.info("(LOCATION) Sent location update $argument")
                } else {
                    AppGlobals.logSink.error("(LOCATION) Failed to send location update in ${cmd.getError()}", null)
                }
            }
        }
    }
}
