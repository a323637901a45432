/*
 * Handles the tap and swipe intents that BaseNotifier builds. A tap starts the app's launch intent
 * with the original extras copied in. A swipe clears that conversation's notifier and submits an
 * event carrying the contact id. Returns false for any other action.
 */
package app.notification

import android.content.Context
import android.content.Intent
import scope.ApplicationScope
import app.core2.AppState
import kotlin.jvm.JvmStatic
import events.Event

object NotificationIntents {

    @JvmStatic
    fun handleIntent(context: Context, intent: Intent): Boolean {
        val action = intent.action?.toString()
        if (action == "com.seldezo.activateNotification") {
            val activateIntent = AppState.createLaunchIntent()
            activateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activateIntent.putExtra("com.seldezo.activateContact", true)
            activateIntent.putExtras(intent)
            context.startActivity(activateIntent)
            return (true)
        }
        if (action == "com.seldezo.deleteNotification") {
            // Missing name or account id extras become empty strings before the notifier key is
            // built.
            AppState.getPushHandler().onStatusChanged(
                intent.getStringExtra("com.seldezo.name") ?: "",
                intent.getBooleanExtra("com.seldezo.channel", false),
                intent.getStringExtra("com.seldezo.accountId") ?: ""
            )
            ApplicationScope.submit(Event(170, intent.getStringExtra("com.seldezo.id")))
            return (true)
        }
        return (false)
    }

}
