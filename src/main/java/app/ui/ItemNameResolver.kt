/*
 * Gives primary and secondary labels for a message, with an optional contact.
 */
package app.ui

import app.contacts.model.Contact
import app.history3.Message2

interface ItemNameResolver {
    fun getPrimaryLabel(item: Message2, contact: Contact?): NamedItem

    fun getSecondaryLabel(item: Message2, contact: Contact?): NamedItem
}
