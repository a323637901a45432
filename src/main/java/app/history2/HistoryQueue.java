package app.history2;

import app.chat.SessionManager;

/**
 * The message history of a client: the stored items of every conversation, their unread state
 * and the queue of messages waiting to be (re)sent.
 *
 * First cut: what SessionManager calls. The MessageHistory members and the statics its other
 * callers use (getAppId, generateId, getLimitForType, RequestTask, ...) are not written yet.
 */
public class HistoryQueue {
    private final SessionManager client;
    private volatile int unreadCount;

    public HistoryQueue(SessionManager client) {
        this.client = client;
    }

    /**
     * Unread items over all conversations; sent to the server as "cr" with the status.
     */
    public int getUnreadCount() {
        return unreadCount;
    }
}
