/*
 * Told when a contact changes, while isObserving reports whether it still listens.
 */
package app.contacts.model

interface ContactObserver {
    fun isObserving(): Boolean
    fun onContactChanged(contact: Contact)
}
