/*
 * A Kotlin function object that takes an InvitePlugIn, asks it to resend the invite link to the
 * stored contact, and returns Unit. An argument of any other type fails the cast.
 */
package com.seldezo.ui;

import app.contacts.model.Contact;
import app.invite.InvitePlugIn;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResendLinkAction implements Function1 {
    public final Contact contact;

    @Override
    public final Object invoke(Object obj) {
        InvitePlugIn plugIn = (InvitePlugIn) obj;
        plugIn.resendLink(this.contact);
        return Unit.INSTANCE;
    }

    public ResendLinkAction(Contact contact) {
        this.contact = contact;
    }
}
