/*
 * When run, shows on the held activity the localized sign-in-required toast for sending an image,
 * replacing %name% with the result of getDisplayNameOrEmpty for the contact.
 */
package com.seldezo.ui;

import app.contacts.model.Contact;
import app.core2.AppState;

public final class SignInRequiredToastRunnable implements Runnable {
    public final SeldezoActivity activity;
    public final Contact contact;

    public SignInRequiredToastRunnable(SeldezoActivity seldezoActivity, Contact contact) {
        this.activity = seldezoActivity;
        this.contact = contact;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SeldezoActivity seldezoActivity = this.activity;
        Contact contact = this.contact;
        seldezoActivity.showToastText(AppState.getLanguageManager().getString("toast_image_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
    }
}
