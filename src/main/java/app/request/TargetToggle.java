/*
 * Event of type 22 that pairs an account target, which must not be null, with an on or off flag.
 * Both are set in the constructor and only read afterward.
 */
package app.request;

import accounts.Account2;
import androidx.annotation.NonNull;
import events.Event;

public final class TargetToggle extends Event {
    private boolean enabled;
    private final @NonNull Account2 target;

    public TargetToggle(boolean enabled, @NonNull Account2 c)
    {
        super(22);
        this.enabled = enabled;
        this.target = c;
    }

    public final @NonNull Account2 getTarget()
    {
        return target;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
