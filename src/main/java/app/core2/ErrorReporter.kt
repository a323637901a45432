/*
 * Implements Diagnostics by passing exceptions to CrashReporter and logging a non-null lastMessage
 * as a fatal init error. Info and warning text is sent as feedback through the AppState client,
 * and warnings also carry DeviceInfo2's audio record info. With no client, both are dropped.
 */
package app.core2

import app.ui.AppGlobals
import app.ui.Diagnostics
import app.util2.CrashReporter

class ErrorReporter : Diagnostics {

    // Diagnostics
    override fun logException(ex: Throwable) {
        CrashReporter.logException(ex)
    }

    // Diagnostics
    override var lastMessage: String? = null
        set(arg) {
            field = arg

            if (arg != null) {
                AppGlobals.logSink.info("(INIT) Fatal error: $arg")
            }
        }

    // Diagnostics
    override fun logInfo(body: String) {
        val client = AppState.getClient()
        if (client != null) {
            client.sendFeedback(body, null, null)
        }
    }

    // Diagnostics
    override fun logWarning(body: String) {
        val client = AppState.getClient()
        if (client != null) {
            client.sendFeedback(body + "\n" + DeviceInfo2.getAudioRecordInfo(), null, null)
        }
    }
}
