/*
 * CountedTask that runs a SyncController.Operation when executed, with "async task - " before its
 * name; a null callback makes execution do nothing.
 */
package app.core2

import app.ui.SyncController
import app.util2.DelayMillis
import org.json.JSONException
import java.io.IOException

internal class CallbackTask(name: String?, counter: DelayMillis, callback: SyncController.Operation?) : CountedTask("async task - " + name, counter) {

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    override fun execute() {
        callback?.execute()
    }

    private val callback: SyncController.Operation? = callback
}
