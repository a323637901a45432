package app.request;

import events.Event;

/**
 * Toggles an entity on or off.
 */
public final class ToggleRequest extends Event {

    public boolean enabled; // If true, the entity will be turned on

    /**
     * The flag is public and mutable, so it can change after the event is created.
     */
    public ToggleRequest(boolean enabled) {
        super(0);
        this.enabled = enabled;
    }
}
