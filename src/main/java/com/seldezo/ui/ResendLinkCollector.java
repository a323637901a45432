/*
 * Kotlin function invoked with an InvitePlugIn. Each call in which the plug-in can invite the held
 * contact appends RESEND_SIGNON_LINK to the shared action list. Repeated approving calls therefore
 * add the action more than once.
 */
package com.seldezo.ui;

import java.util.ArrayList;

import app.contacts.model.Contact;
import app.contacts.model.ContactAction;
import app.invite.InvitePlugIn;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResendLinkCollector implements Function1 {
    public final ArrayList actions;
    public final Contact contact;

    public ResendLinkCollector(Contact contact, ArrayList arrayList) {
        this.contact = contact;
        this.actions = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object plugIn) {
        if (((InvitePlugIn) plugIn).canInviteContact(this.contact)) {
            this.actions.add(ContactAction.RESEND_SIGNON_LINK);
        }
        // Function1 must return a value, so Unit is returned.
        return Unit.INSTANCE;
    }
}
