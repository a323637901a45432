/*
 * For code 0, calls SessionManager.updateLastSyncTime on the stored session; for any other code,
 * calls that session's onTick.
 */
package app.chat;

public final class TaskRunnable implements Runnable {
    public final int i;
    public final SessionManager chat;

    public TaskRunnable(SessionManager sm, int i) {
        this.i = i;
        this.chat = sm;
    }

    @Override
    public final void run() {
        switch (this.i) {
            case 0:
                SessionManager.updateLastSyncTime(this.chat);
                return;
            default:
                this.chat.onTick();
                return;
        }
    }
}
