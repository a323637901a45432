package app.newconversations

import android.content.Intent
import app.dialogs.Plugin
import com.seldezo.plugins.PlugInEnvironment

/**
 * The new-conversations plug-in; it is active from initialize until stop, and hands itself to its
 * holder when initialized, so the alert settings can show its section.
 */
class NewConversationsPlugin : Plugin {
    var isActive = false
        private set

    override val launchIntent: Intent? = null

    override fun initialize(environment: PlugInEnvironment, callback: () -> Unit) {
        isActive = true
        NewConversationsPluginFactory.instance.attach(this, environment)
        callback()
    }

    override fun show() {
    }

    override fun hide() {
    }

    override fun stop() {
        isActive = false
    }
}
