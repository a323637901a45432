package app.chat;

import app.history2.MessageHistory;

/**
 * A step run on a message history once an earlier one is done (DispatchTask2 marks the history
 * read, then kind 1 drops its cached messages so the screens load them again).
 */
final class ClearMessageCacheTask implements Runnable {
    private final MessageHistory history;
    private final int kind;

    ClearMessageCacheTask(MessageHistory history, int kind) {
        this.history = history;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            history.clearMessageCache();
        }
    }
}
