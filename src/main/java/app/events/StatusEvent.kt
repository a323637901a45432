package app.events

import events.Event

/**
 * Event 4: the outcome of a contact request, as a status code (4: the contact is already there).
 */
class StatusEvent(status: Int) : Event(4, status) {
    fun getStatus(): Int = getArg()
}
