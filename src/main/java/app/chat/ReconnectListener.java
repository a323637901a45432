/*
 * Runs by posting a MultiActionRunnable with code 1 for the stored session through that session's
 * postTask.
 */
package app.chat;

import app.settings2.Action;

public final class ReconnectListener implements Action {
    public final SessionManager session;

    public ReconnectListener(SessionManager sm) {
        this.session = sm;
    }

    @Override
    public final void run() {
        SessionManager chat = this.session;
        chat.postTask(new MultiActionRunnable(chat, 1));
    }
}
