/*
 * Event of type 115 that takes no arguments and signals a heartbeat.
 */
package app.request;

import events.Event;

/**
 * A heartbeat command.
 */
public final class Heartbeat extends Event
{
    public Heartbeat()
    {
        super(115);
    }
}
