/*
 * An Action whose run hands a fresh Event built with code 62 to client.postEvent and does nothing
 * else.
 */
package app.chat;

import events.Event;
import app.settings2.Action;

/**
 * 发送事件的操作
 */
public final class OutgoingRequest implements Action {
    public OutgoingRequest(SessionManager client) {
        this.client = client;
    }

    @Override
    public final void run() {
        client.postEvent(new Event(62));
    }

    public final SessionManager client;
}
