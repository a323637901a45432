/*
 * Plugin that listens for event code 173 and opens the two-factor screen for each SignInEvent it
 * receives. initialize registers the subscription before calling onComplete, so the listener is
 * already in place once setup reports completion. showDialog packs the event's fields into a
 * Bundle and asks the environment's activity handler to start an activity backed by
 * TwoFactorViewModel with the two-factor layout. show, hide and stop do nothing, and launchIntent
 * is null.
 */
package app.filter

import android.content.Intent
import android.os.Bundle
import app.dialogs.Plugin
import com.seldezo.core.twofa.TwoFactorViewModel
import com.seldezo.plugins.BackAction
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment

class TwoFactorPlugin : Plugin {
    override fun initialize(environment: PlugInEnvironment, onComplete: () -> Unit) {
        environment.events.subscribeCode(173) {
            ((it as? SignInEvent)?.let {
                showDialog(environment, it)
            }) ?: Unit
        }

        onComplete.invoke()
    }

    override fun show() = Unit

    override fun hide() = Unit

    override val launchIntent: Intent?
        get() = null

    override fun stop() = Unit

    private fun showDialog(environment: PlugInEnvironment, event: SignInEvent) {
        // The new-task and single-top flags are combined with a bitwise or.
        val intent = PlugInActivityRequest(
            TwoFactorViewModel::class.java,
            com.ibnux.banten.R.layout.activity_two_factor,
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            BackAction.DEFAULT,
            Bundle().apply {
                putString("com.seldezo.email", event.email)
                putSerializable("com.seldezo.signInContext", event.signInContext)
                putSerializable("com.seldezo.signInType", event.signInType)
                // The account is stored as its JSON string, or as null when the account or its
                // JSON is null.
                putString("account", event.account?.let { it.toJson()?.toString() })
            }
        )
        environment.activityHandler.startPlugInActivity(intent)
    }
}
