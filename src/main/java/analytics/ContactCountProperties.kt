/*
 * Counts contacts in the current snapshot that are ChatUser guests and not locked, exposed as a
 * masked string under "contacts"; for example, two guests, one locked, give "1".
 */
package analytics

import app.analytics.core.EventPropertiesProvider
import app.analytics.core.MaskedValue
import app.channel.ChatUser
import contacts.ContactList

class ContactCountProperties(private val contactList: ContactList) : EventPropertiesProvider {
    override val properties: Map<String, *>
        get() {
            val count = contactList.contactSnapshot
                .asSequence()
                .filterIsInstance<ChatUser>()
                .filter { contact -> contact.isGuest }
                .filter { contact -> !contact.isLocked }
                .count()
            return mapOf("contacts" to MaskedValue(count.toString()))
        }
}
