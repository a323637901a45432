/*
 * Event of type 74 that takes no arguments and requests logout, that is, disconnect.
 */
package app.request;

import events.Event;

/**
 * Logout (disconnect)
 */
public final class Logout extends Event
{
    public Logout()
    {
        super(74);
    }
}
