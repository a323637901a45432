/*
 * Runs one of three deferred actions chosen by kind: tracking verified properties through
 * SessionManager, passing an emergency list result to EmergencyManager, or applying a freshly
 * loaded avatar to a contact notification.
 */
package app.chat

import analytics.VerifiedProperties
import app.analytics.core.AnalyticsSink
import app.contacts.model.Contact
import app.icons.FileNode
import app.notification.ContactNotification
import emergency.EmergencyManager

internal class TripleDispatchRunnable(
    val target: Any,
    val first: Any,
    val second: Any,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> SessionManager.trackVerifiedProperties(target as SessionManager, first as VerifiedProperties, second as AnalyticsSink)
            1 -> (second as EmergencyManager).onEmergencyList(target as EmergencyListRequest, first as String)
            else -> {
                val contact = target as Contact
                val contactNotification = first as ContactNotification
                val fileNode = second as FileNode
                // The notification may now show another contact, so the avatar is applied only
                // while the contacts still match.
                if (contact.sameAs(contactNotification.contact?.contact)) {
                    contactNotification.replaceAvatar(fileNode)
                    contactNotification.update()
                }
                // Released whether or not it was used, so the node is never left held.
                fileNode.release()
            }
        }
    }
}
