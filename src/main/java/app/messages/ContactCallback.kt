/*
 * Callback that receives a looked-up contact, which may be null.
 */
package app.messages

import app.contacts.model.Contact

interface ContactCallback {
    fun onContact(contact: Contact?)
}
