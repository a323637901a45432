/*
 * An Event subclass carrying a contact id; the base receives 171.
 */
package app.overlay

import events.Event

class ContactSelectedEvent(val id: String) : Event(171) {
}
