/*
 * Runs one of two deferred actions picked by taskKey: key 0 hands the target to
 * SoftRefListener.notifyTarget, and any other key treats the target as a SessionManager and clears
 * its conversation's invite count.
 */
package app.chat;

import events.Event;
import contacts.ContactList;

public final class ActionRunnable implements Runnable {
    public final int taskKey;
    public final Object target;

    public ActionRunnable(Object obj, int i2) {
        this.taskKey = i2;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.taskKey) {
            case 0:
                SoftRefListener.notifyTarget((SoftRefListener) this.target);
                return;
            default:
                SessionManager chat = (SessionManager) this.target;
                int i = SessionManager.MAX_SESSIONS;

                ContactList conversation = chat.getConversation();
                // Event 87 is dispatched only when clearing reports true.
                if (!conversation.clearInviteCount()) {
                    return;
                }
                chat.dispatch(new Event(87));
                return;
        }
    }
}
