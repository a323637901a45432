/*
 * An Event subclass carrying a contact id; the base receives 178.
 */
package app.overlay

import events.Event

class ContactRemovedEvent(val id: String) : Event(178) {
}
