package app.messages

import events.Event

/**
 * Event 2, a failed sign-in: code is the error the server gave (the sign-in plug-ins read it; a
 * field, since Event.getCode gives the event type).
 */
class TimedEvent(@JvmField val code: Int) : Event(2, code)
