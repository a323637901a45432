/*
 * Describes where a message started: a required button origin, an optional binding and contact.
 */
package app.message

import app.buttons.ButtonBinding
import app.buttons.ButtonOrigin
import app.contacts.model.Contact

interface MessageOrigin {

    fun getSource(): ButtonOrigin
    fun getSourceRoute(): ButtonBinding?
    fun getContact(): Contact?
}
