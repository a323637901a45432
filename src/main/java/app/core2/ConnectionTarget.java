/*
 * Holds a contact, a string and ChannelUser options, none of which can be reassigned. The address
 * given to the constructor is what getLabel returns.
 */
package app.core2;

import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;

public final class ConnectionTarget {

    public ConnectionTarget(Contact endpoint, String address, ChannelUser options) {
        this.endpoint = endpoint;
        this.label = address;
        this.options = options;
    }

    private final Contact endpoint;
    private final String label;
    private final ChannelUser options;

    public final ChannelUser getOptions() {
        return options;
    }

    /**
     * Returns the same object as getTarget.
     */
    public final Contact getEndpoint() {
        return endpoint;
    }

    /** The contact a press is bound to, as the software buttons' SOS names it. */
    public final Contact getTarget() {
        return endpoint;
    }

    public final String getLabel() {
        return label;
    }
}
