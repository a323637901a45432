/*
 * Event with code 151 that carries a delay as a Long.
 */
package app.request

import events.Event

class DelayEvent(val delay: Long) : Event(151)
