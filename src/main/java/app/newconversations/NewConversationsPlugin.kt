package app.newconversations

import android.content.Intent
import app.core2.AppState
import app.dialogs.Plugin
import app.plugin.PluginFactory
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.TileIcons
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The new-conversations plug-in; it is active from initialize until stop, and hands itself to its
 * holder when initialized, so the alert settings can show its section. Each completed sign-in
 * (event 142) gets a new tracker for its account, on only when the plug-in's flag is.
 */
class NewConversationsPlugin : Plugin {
    var isActive = false
        private set

    private var tracker: MessageTracker? = null

    private var signIns: Disposable? = null

    override val launchIntent: Intent? = null

    override fun initialize(environment: PlugInEnvironment, callback: () -> Unit) {
        isActive = true
        NewConversationsPluginFactory.instance.attach(this, environment)
        signIns = environment.events.subscribeCode(142) {
            tracker?.clear()
            tracker?.let { AppState.getClient()?.removeObserver(it) }
            // The contact selected (the conversation in view) is the tracker's active one.
            tracker = PluginFactory(false).createTracker(environment, TileIcons()).also { AppState.getClient()?.addObserver(it) }
        }
        callback()
    }

    override fun show() {
    }

    override fun hide() {
    }

    override fun stop() {
        isActive = false
        signIns?.dispose()
        tracker?.clear()
        tracker?.let { AppState.getClient()?.removeObserver(it) }
        tracker = null
    }
}
