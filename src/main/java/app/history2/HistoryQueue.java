package app.history2;

import app.chat.SessionManager;

import java.util.UUID;

/**
 * The message history of a client: the stored items of every conversation, their unread state
 * and the queue of messages waiting to be (re)sent.
 *
 * First cut: what SessionManager calls, and the id and retry-limit statics. The MessageHistory
 * members come with the history items (BaseItem and its subclasses).
 */
public class HistoryQueue {
    private final SessionManager client;
    private volatile int unreadCount;

    /**
     * How many times a message is tried before it shows as failed; the same for every type.
     */
    private static final int RETRY_LIMIT = 3;

    public HistoryQueue(SessionManager client) {
        this.client = client;
    }

    /**
     * Unread items over all conversations; sent to the server as "cr" with the status.
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * A new id for a history item or a message that has none yet: 32 hex digits, the length
     * BaseItem keeps as given.
     */
    public static String getAppId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int getLimitForType(int type) {
        return RETRY_LIMIT;
    }
}
