/*
 * Runs one deferred action on a stored target chosen by kind, and each kind expects a different
 * target type.
 */
package app.chat;

import app.history2.MessageHistory;
import kotlin.jvm.functions.Function0;

public final class DispatchTask2 implements Runnable {
    public final Object target;
    public final int kind;

    public DispatchTask2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 flush a message manager's queue, cancel a subscribe task, process a
        // session's pending work or mark a history read; any other kind invokes the target as a
        // Function0.
        switch (this.kind) {
            case 0:
                MessageManager.flushQueue((MessageManager) this.target);
                return;
            case 1:
                ((SubscribeTask) this.target).cancel();
                return;
            case 2:
                SessionManager.processPending((SessionManager) this.target);
                return;
            case 3:
                // A null history is skipped silently; otherwise all items are marked read with -1
                // and true, passing a ClearMessageCacheTask of kind 1.
                MessageHistory messageHistory = (MessageHistory) this.target;
                if (messageHistory != null) {
                    messageHistory.markAllRead(-1, true, new ClearMessageCacheTask(messageHistory, 1));
                    return;
                }
                return;
            default:
                ((Function0) this.target).invoke();
                return;
        }
    }
}
