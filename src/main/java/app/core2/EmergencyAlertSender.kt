package app.core2

import android.app.Activity
import android.content.Intent
import app.chat.SessionManager
import app.contacts.model.Contact
import app.controls.ButtonType
import com.seldezo.ui.SendEmergencyAlertActivity

/**
 * Sends the alert of an emergency to its channel: a channel alert that carries the emergency id
 * (ChatDelegate.createEmergencyMessage). Nothing is sent without a chat delegate or to a contact
 * that is not a channel.
 */
class EmergencyAlertSender(private val client: SessionManager) {
    companion object {
        /**
         * Brings up the emergency screen over the given activity, unless it is that screen.
         */
        @JvmStatic
        fun launchEmergencyActivity(activity: Activity) {
            if (activity is SendEmergencyAlertActivity) {
                return
            }
            activity.startActivity(Intent(activity, SendEmergencyAlertActivity::class.java))
        }
    }


    fun sendAlert(contact: Contact, emergencyId: String?, type: ButtonType?) {
        val alert = AppState.getContactsStore()?.createEmergencyMessage(contact, null, 0, emergencyId) ?: return
        alert.schedule(null, null)
    }
}
