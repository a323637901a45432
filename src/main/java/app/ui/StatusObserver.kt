/*
 * Callbacks for a contact's old and new status and for received events.
 */
package app.ui

import app.contacts.model.Contact
import events.Event

interface StatusObserver {
    fun onStatusChanged(oldContact: Contact?, newContact: Contact?)
    fun onEventReceived(event: Event)
}
