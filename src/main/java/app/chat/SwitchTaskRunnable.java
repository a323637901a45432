/*
 * Runnable that passes its owner, label and argument to one of three static routines chosen by
 * kind. Kind 0 applies a channel list to a SessionManager, kind 1 requests user info, and any
 * other kind refreshes a contact's status through a ChatDelegate.
 */
package app.chat;

import java.util.List;

import app.contacts.model.Contact;
import app.messaging.ChatDelegate;

public final class SwitchTaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final String label;
    public final Object argument;

    public SwitchTaskRunnable(Object owner, String label, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.label = label;
        this.argument = argument;
    }

    /**
     * Fixes kind 1, with extra as the label passed to SessionManager.requestInfo.
     */
    public SwitchTaskRunnable(SessionManager owner, UserInfoRequest request, String extra) {
        kind = 1;
        this.owner = owner;
        this.label = extra;
        this.argument = request;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The owner and argument must match the kind's casts, or run throws
                // ClassCastException.
                SessionManager.applyChannelList((SessionManager) owner, label, (List) argument);
                return;
            case 1:
                SessionManager.requestInfo((SessionManager) owner, (UserInfoRequest) argument, label);
                return;
            default:
                ChatDelegate.refreshContactStatus((ChatDelegate) owner, label, (Contact) argument);
                return;
        }
    }
}
