package app.connection

import events.Event

/**
 * Event 112: the connection's call mode changed; isActive is true while a call holds the link.
 */
class ConnectionEvent(val isActive: Boolean, val quality: ConnectionQuality) : Event(112)
