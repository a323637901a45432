/*
 * Event with code 152 that carries a single enabled flag.
 */
package app.request

import events.Event

class ToggleEvent(val enabled: Boolean) : Event(152)
