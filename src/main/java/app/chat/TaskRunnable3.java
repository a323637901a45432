package app.chat;

import app.messages.RecentsManager;

// Checks connectivity or persists recents, chosen by kind.
public final class TaskRunnable3 implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable3(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 needs an SessionManager target. Any other kind needs a RecentsManager, whose
        // recents are persisted.
        switch (kind) {
            case 0:
                SessionManager.checkConnectivity((SessionManager) target);
                break;

            default:
                ((RecentsManager) target).persistRecents();
                break;
        }
    }
}
