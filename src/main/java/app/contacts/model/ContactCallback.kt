/*
 * Receives a contact, while isActive tells whether the callback still wants one.
 */
package app.contacts.model

interface ContactCallback {
    fun isActive(): Boolean
    fun onContact(contact: Contact)
}
