package app.contacts.model

import androidx.annotation.AnyThread
import kotlinx.coroutines.flow.y_2

interface TagManager {
    fun getTags(): y_2<Set<String>>

    @AnyThread
    fun setContactList(contacts: ContactList)

    @AnyThread
    fun addContact(contact: Contact)

    @AnyThread
    fun removeContact(contact: Contact)

    @AnyThread
    fun reset()
}
