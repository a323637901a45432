/*
 * Turns a plug-in activity request into an Intent, or starts that activity directly.
 */
package app.dialogs

import android.content.Intent
import com.seldezo.plugins.PlugInActivityRequest

interface ActivityHandler {
    fun startPlugInActivity(request: PlugInActivityRequest)
    fun createIntent(request: PlugInActivityRequest): Intent
}
