package com.seldezo.ui;

import app.chat.SessionManager;
import app.contacts.model.Contact;

/**
 * A task on the UI thread with the session and a contact; kind 0: a channel the server deleted
 * leaves the contact list.
 */
public final class SessionContactRunnable implements Runnable {
    public final SessionManager session;
    public final Contact contact;
    public final int kind;

    public SessionContactRunnable(SessionManager session, Contact contact, int kind) {
        this.session = session;
        this.contact = contact;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            session.forgetContact(contact);
        }
    }
}
