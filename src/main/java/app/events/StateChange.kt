package app.events

import events.Event

/**
 * Event 1, as an account change: the app's state changed and its listeners read it again; data is
 * the changed object, or null.
 */
class StateChange(data: Any?) : Event(1, data)
