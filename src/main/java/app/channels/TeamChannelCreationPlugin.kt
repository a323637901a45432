package app.channels

import android.content.Intent
import app.dialogs.ActivityAlert
import app.dialogs.AlertProvider
import app.dialogs.Plugin
import app.ui.SignInState
import com.seldezo.plugins.PlugInEnvironment
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Team channel creation: its pending alert, the channel creation button, is the channels tab's
 * button for a work account (ChannelsTab.createFabAction).
 */
class TeamChannelCreationPlugin : Plugin, AlertProvider {
    private lateinit var environment: PlugInEnvironment

    override fun initialize(environment: PlugInEnvironment, callback: () -> Unit) {
        this.environment = environment
        callback()
    }

    override fun show() = Unit
    override fun hide() = Unit
    override fun stop() = Unit
    override val launchIntent: Intent? = null
    override val intents = emptyArray<Intent>()
    override val activeAlert: ActivityAlert? = null

    /** A new button each time: the tab stops the one it held before. */
    override val pendingAlert: ActivityAlert
        get() = ChannelCreationPlugIn(environment)

    override val recipientsFlow: Observable<Set<SignInState>> = BehaviorSubject.createDefault(emptySet())
}
