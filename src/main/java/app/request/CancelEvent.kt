/*
 * Event with code 54 that carries no data.
 */
package app.request

import events.Event

class CancelEvent : Event(54)
