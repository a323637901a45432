/*
 * Holds a contact with its optional Message2 history entry, compared by value.
 */
package app.message

import app.contacts.model.Contact
import app.history3.Message2

data class OutgoingMessage(
    val contact: Contact,
    val historyItem: Message2?
)
