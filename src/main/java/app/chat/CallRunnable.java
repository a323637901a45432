/*
 * Defers channel creation: when run, it passes the stored controller, id, name, emergency flag and
 * source to SessionManager.createChannel.
 */
package app.chat;

import analytics.ContactEvent;

public final class CallRunnable implements Runnable {
    public final boolean emergency;
    public final String id;
    public final String name;
    public final ContactEvent.Source source;
    public final boolean validate;
    public final SessionManager controller;

    public CallRunnable(SessionManager appController, String id, String name, boolean emergency, ContactEvent.Source source) {
        this.controller = appController;
        this.id = id;
        this.name = name;
        this.emergency = emergency;
        // The only constructor fixes validate to true.
        this.validate = true;
        this.source = source;
    }

    @Override
    public final void run() {
        SessionManager.createChannel(this.controller, this.id, this.name, this.emergency, this.validate, this.source);
    }
}
