/*
 * Runnable whose kind picks the action. Kind 0 removes a pending contact from a session manager.
 * Any other value passes an integer code to the profile activity's password-error handler.
 */
package com.seldezo.ui;

import app.chat.SessionManager;
import app.contacts.model.Contact;

public final class DispatchRunnable3 implements Runnable {

    public final int kind;
    public final Object target;
    public final Object extra;

    @Override
    public final void run() {
        // The casts depend on kind, so target and extra must be built to match it.
        // ProfileChangeHandler posts kind 1.
        switch (kind) {
            case 0:
                ((SessionManager) target).removePending((Contact) extra);
                return;
            default:
                ProfileActivity.onPasswordError((ProfileActivity) target, (Integer) extra);
                return;
        }
    }

    public DispatchRunnable3(Object target, Object extra, int kind) {
        this.target = target;
        this.extra = extra;
        this.kind = kind;
    }
}
