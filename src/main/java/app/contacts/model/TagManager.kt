/*
 * Exposes a nullable tag set as a StateFlow, fed by a contact list and by contact adds and
 * removals from any thread.
 */
package app.contacts.model

import androidx.annotation.AnyThread
import kotlinx.coroutines.flow.StateFlow

interface TagManager {
    fun getTags(): StateFlow<Set<String>?>

    @AnyThread
    fun setContactList(contacts: ContactList)

    @AnyThread
    fun addContact(contact: Contact)

    @AnyThread
    fun removeContact(contact: Contact)

    @AnyThread
    fun reset()
}
