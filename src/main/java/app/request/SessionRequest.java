package app.request;

import app.channel.Channel2;
import events.Event;

/**
 * Request with a Session object attached.
 */
public final class SessionRequest extends Event {
    /**
     * Request object with a session attached.
     *
     * @param session The attached session
     */
    public SessionRequest(final Channel2 session) {
        // The session is kept in the base field c and read back by getSession with a cast.
        super(123, session);
    }

    /**
     * Get the session that was specified in constructor.
     */
   public final Channel2 getSession() {
        return (Channel2)c;
    }
}
