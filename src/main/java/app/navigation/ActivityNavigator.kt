package app.navigation

import android.content.Context
import android.content.Intent
import app.core2.AppState
import com.seldezo.ui.MainActivity
import com.seldezo.ui.dispatch.DispatchCallHistoryActivity
import javax.inject.Inject

/**
 * Opens the screen of a destination from any context: the talk screen of a contact, the
 * dispatch call history, or the main screen.
 */
class ActivityNavigator @Inject constructor(private val context: Context) : Navigator {

    override fun navigate(destination: Destination, kind: NotificationKind?) {
        when (destination) {
            is Destination.Talk -> MainActivity.openChannel(destination.contactId, null, null, null)
            is Destination.CallHistory -> context.startActivity(
                DispatchCallHistoryActivity.createIntent(context, destination.channelName, destination.callerName,
                    destination.callerDisplayName, destination.callId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> context.startActivity(AppState.createLaunchIntent())
        }
    }
}
