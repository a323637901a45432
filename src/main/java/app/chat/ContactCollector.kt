/*
 * Callback that appends each contact to the shared list only when the navigator parses a prefix
 * number from its key.
 */
package app.chat

import app.contacts.model.Contact

internal class ContactCollector(private val navigator: ButtonNavigator, private val contacts: MutableList<Contact>) : (Contact) -> Unit {
    override fun invoke(contact: Contact) {
        val key = contact.getKey()
        if (ButtonNavigator.parsePrefixNumber(navigator, key) != null) {
            contacts.add(contact)
        }
    }
}
