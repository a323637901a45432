/*
 * Adapts SessionManager.onContactChanged to a Kotlin Function1: each invoke casts its argument to
 * Contact, forwards it with the stored controller and returns Unit.
 */
package app.chat;

import app.contacts.model.Contact;

import kotlin.jvm.functions.Function1;

public final class ResultCallback2 implements Function1 {
    public final SessionManager controller;

    public ResultCallback2(SessionManager appController) {
        this.controller = appController;
    }

    @Override
    public final Object invoke(Object contact) {
        SessionManager.onContactChanged(this.controller, (Contact) contact);
        return kotlin.Unit.INSTANCE;
    }
}
