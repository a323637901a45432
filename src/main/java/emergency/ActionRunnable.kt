/*
 * Runs one of three deferred callbacks chosen by action. It casts the two untyped arguments to the
 * types that callback expects.
 */
package emergency

import app.chat.EmergencyMessage
import app.contacts.Contact
import app.core2.AppState
import com.seldezo.ui.AddressBookSearchController
import com.seldezo.ui.FirebaseCloudMessagingService
import com.seldezo.ui.Svc

internal class ActionRunnable(
    private val first: Any,
    private val second: Any,
    private val action: Int
) : Runnable {

    override fun run() {
        // Each action needs arguments of matching types, because a mismatch throws
        // ClassCastException at run time. Action 0 is the one EmergencySender schedules, passing
        // the message and itself.
        when (action) {
            0 -> EmergencySender.onSendResult(first as EmergencyMessage, second as EmergencySender)
            1 -> {
                val contact = first as Contact
                val addressBookSearchController = second as AddressBookSearchController.Listener
                Svc.showToast(
                    AppState.getLanguageManager().lookupString("invite_friends_invitation_service_error"),
                    null
                )
                // After the error toast, the contact is unhidden and the listener is notified of
                // the change.
                contact.setHidden(false)
                addressBookSearchController.onContactUpdated()
            }
            else -> FirebaseCloudMessagingService.onTokenRefreshed(
                first as FirebaseCloudMessagingService,
                second as String
            )
        }
    }
}
