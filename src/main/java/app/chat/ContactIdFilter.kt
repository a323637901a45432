/*
 * Predicate that matches a contact when the prefix number parsed from its key equals the given id;
 * unparseable keys never match.
 */
package app.chat

import app.contacts.model.Contact

internal class ContactIdFilter(private val navigator: ButtonNavigator, private val id: Int) : (Contact) -> Boolean {
    override fun invoke(contact: Contact): Boolean {
        val key = contact.getKey()
        var number = ButtonNavigator.parsePrefixNumber(this.navigator, key)
        return (number != null) && (number == id)
    }
}
