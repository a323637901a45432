/*
 * Callback that is handed a FileNode group together with a Contact.
 */
package app.avatar

import app.contacts.model.Contact
import app.icons.FileNode

interface ContactUpdateListener {

    fun onContactUpdate(group: FileNode, contact: Contact)
}
