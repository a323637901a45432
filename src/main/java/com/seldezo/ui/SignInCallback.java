/*
 * Listens for status changes and posts the follow-up work to the application's queue instead of
 * running it inside the callback. An enabled change posts a TaskRunnableDispatcher carrying the
 * contact. A mode change posts a DeferredAction carrying the session manager. Both post with 0 as
 * the second argument and do not pass on the new value.
 */
package com.seldezo.ui;

import app.chat.SessionManager;
import app.chat.StatusListener;
import app.contacts.model.Contact;

final class SignInCallback implements StatusListener {
    final MainActivity activity;
    final Contact contact;
    final SessionManager sessionManager;

    SignInCallback(MainActivity mainActivity, SessionManager sessionManager, Contact contact) {
        this.activity = mainActivity;
        this.sessionManager = sessionManager;
        this.contact = contact;
    }

    @Override // app.chat.StatusListener
    public final void onEnabledChanged(boolean enabled) {
        SeldezoBaseApplication.getInstance().post(new TaskRunnableDispatcher(this, this.contact, 1), 0);
    }

    @Override // app.chat.StatusListener
    public final void onModeChanged(int mode) {
        SeldezoBaseApplication.getInstance().post(new DeferredAction(this, this.sessionManager, 1), 0);
    }
}
