package team

import app.contacts.model.Contact

/**
 * What the administrator of a team account may do with its contacts, as the contact menus ask.
 */
interface TeamAdminActions {
    fun canDelete(contact: Contact): Boolean
}
