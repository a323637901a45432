/*
 * Provides a button that opens the channel-creation screen. It never reports pending and always
 * reports showing and enabled, and it takes its label from the strings resource
 * "button_add_channel". Its visibility subject starts at true and emits true again on each listed
 * event code, until stop disposes the subscription. attach starts a plug-in activity with the
 * channel-creation wrapper layout.
 */
package app.channels

import android.app.Activity
import app.dialogs.ActivityAlert as PlugInButton
import io.reactivex.rxjava3.kotlin.addTo
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import com.ibnux.banten.R.layout as TeamLayouts

class ChannelCreationPlugIn(private val environment: PlugInEnvironment) : PlugInButton {

    override val isPending: Boolean
        get() = false

    override val isShowing: Boolean
        get() = true

    override val isEnabled: Boolean
        get() = true

    private val disposables = CompositeDisposable()
    override val visibilitySubject: Subject<Boolean> = BehaviorSubject.createDefault(true)

    init {
        // Each listed code pushes true again; nothing in this class emits false.
        environment.events.subscribeCodes(setOf(0, 1, 2, 21, 22, 23, 72, 7)) {
            visibilitySubject.onNext(true)
        }.addTo(disposables)
    }

    override val alertId: String
        get() {
            return environment.strings.getString("button_add_channel")
        }

    override fun stop() {
        disposables.dispose()
    }

    override fun attach(activity: Activity) {
        // The request carries null and the channel-creation wrapper layout.
        val request = PlugInActivityRequest(null, TeamLayouts.team_channel_creation_wrapper)
        environment.activityHandler.startPlugInActivity(request)
    }
}
