package app.core2

import app.chat.SessionManager
import app.contacts.model.Contact
import app.controls.ButtonType

/**
 * Sends the alert of an emergency to its channel: a channel alert that carries the emergency id
 * (ChatDelegate.createEmergencyMessage). Nothing is sent without a chat delegate or to a contact
 * that is not a channel.
 */
class EmergencyAlertSender(private val client: SessionManager) {

    fun sendAlert(contact: Contact, emergencyId: String?, type: ButtonType?) {
        val alert = AppState.getContactsStore()?.createEmergencyMessage(contact, null, 0, emergencyId) ?: return
        alert.schedule(null, null)
    }
}
