/*
 * Plug-in lifecycle: initialize with an environment and a completion callback, then show, hide and
 * stop, plus an optional launch intent.
 */
package app.dialogs

import android.content.Intent
import com.seldezo.plugins.PlugInEnvironment

interface Plugin {
    fun initialize(environment: PlugInEnvironment, callback: () -> Unit)

    fun show()

    fun hide()

    val launchIntent: Intent?

    fun stop()
}
