package com.seldezo.ui;

import app.chat.ServiceTask2;
import app.chat.SessionManager;
import analytics.VerifiedProperties;

public final class ContactUpdateHandler implements kotlin.jvm.functions.Function1 {
    public final SessionManager contacts;

    public ContactUpdateHandler(SessionManager contacts) {
        this.contacts = contacts;
    }

    @Override
    public final Object invoke(Object value) {
        // value must be VerifiedProperties, or the cast throws. The properties are posted as a
        // ServiceTask2 on the session's queue.
        SessionManager contacts = this.contacts;
        VerifiedProperties properties = (VerifiedProperties) value;
        contacts.postTask(new ServiceTask2(properties, contacts, 3));
        return kotlin.Unit.INSTANCE;
    }
}
