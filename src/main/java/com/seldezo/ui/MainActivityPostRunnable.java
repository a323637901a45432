/*
 * Runnable that moves work to the UI thread: when run, it builds a SessionContactRunnable of kind
 * 0 from the stored session and contact and passes it to the activity's runOnUiThread.
 */
package com.seldezo.ui;

import app.chat.SessionManager;
import app.contacts.model.Contact;

public final class MainActivityPostRunnable implements Runnable {
    public final MainActivity activity;
    public final SessionManager session;
    public final Contact contact;

    public MainActivityPostRunnable(MainActivity activity, SessionManager session, Contact contact) {
        this.activity = activity;
        this.session = session;
        this.contact = contact;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        SessionManager session = this.session;
        Contact contact = this.contact;
        activity.runOnUiThread(new SessionContactRunnable(session, contact, 0));
    }
}
