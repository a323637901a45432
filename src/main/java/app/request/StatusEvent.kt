/*
 * Event with code 142 that carries no data.
 */
package app.request

import events.Event

class StatusEvent : Event(142)
