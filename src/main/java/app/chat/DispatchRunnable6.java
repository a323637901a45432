/*
 * Defers one of three SessionManager calls, chosen by type, and casts target and argument to the
 * types that call needs.
 */
package app.chat;

import analytics.ContactEvent;

import app.channel.ChatEntry;

import java.util.List;

public final class DispatchRunnable6 implements Runnable {
    public final Object target;
    public final Object argument;
    public final int type;
    public final SessionManager controller;

    public DispatchRunnable6(SessionManager appController, Object target, Object argument, int type) {
        this.type = type;
        this.controller = appController;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Type 0 needs a FindUsernameRequest and a String, 1 needs a List and a
        // ContactEvent.Source, and any other value needs a ChatEntry and a Runnable. A mismatch
        // throws ClassCastException when run.
        int i = this.type;
        if (i == 0) {
            SessionManager.refreshContactList(this.controller, (FindUsernameRequest) this.target, (String) this.argument);
        } else if (i == 1) {
            SessionManager.subscribeChannels(this.controller, (List) this.target, (ContactEvent.Source) this.argument);
        } else {
            SessionManager.runForChannel(this.controller, (ChatEntry) this.target, (Runnable) this.argument);
        }
    }
}
