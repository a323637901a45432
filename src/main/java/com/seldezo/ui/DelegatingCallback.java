/*
 * Adapts two callbacks to Kotlin's Function1, choosing by kind. Kind 0 treats target as a
 * ChangePasswordActivity and posts a DispatchTask2 carrying the Integer argument to its uiHandler.
 * Any other kind treats target as a Contact and asks the InvitePlugIn argument to resend its link.
 */
package com.seldezo.ui;

import app.contacts.model.Contact;
import app.core2.DispatchTask2;
import app.invite.InvitePlugIn;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DelegatingCallback implements Function1 {

    public final int kind;
    public final Object target;

    public DelegatingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object a) {
        switch (kind) {
            case 0:
                SeldezoActivityBase changePasswordActivity = (ChangePasswordActivity)target;
                Integer it = (Integer)a;
                changePasswordActivity.uiHandler.post(new DispatchTask2(changePasswordActivity, it, 1));
                // Both branches return Unit.INSTANCE, the value Kotlin expects from a function
                // returning Unit.
                return Unit.INSTANCE;
            default:
                Contact contact = (Contact)target;
                InvitePlugIn plugin = (InvitePlugIn)a;

                final int INVALID_INDEX = MainActivity.INVALID_INDEX;
                plugin.resendLink(contact);
                return Unit.INSTANCE;
        }
    }
}
