/*
 * Turns a supernode status code into a localized toast on the activity, and ignores the completion
 * callback.
 */
package com.seldezo.ui;

import app.chat.SupernodeListener;
import app.core2.AppState;
import app.language.TextFormatter;

final class AddContactResultCallback implements SupernodeListener {
    final SeldezoActivity activity;

    AddContactResultCallback(SeldezoActivity seldezoActivity) {
        this.activity = seldezoActivity;
    }

    @Override // app.chat.SupernodeListener
    public final void onDone() {
    }

    @Override // app.chat.SupernodeListener
    public final void onStatus(int status) {
        // No toast is shown once the activity is no longer alive.
        if (this.activity.isAlive()) {
            SeldezoActivityBase seldezoActivityBase = this.activity;
            TextFormatter languageManager = AppState.getLanguageManager();
            // Status 2 shows the duplicate-contact text and 3 the not-signed-in text. Any other
            // value, such as 0 or 5, shows the generic unknown-error text.
            seldezoActivityBase.showToastText(status != 2 ? status != 3 ? languageManager.lookupString("error_unknown") : languageManager.lookupString("error_not_signed_in") : languageManager.lookupString("add_contact_duplicate"));
        }
    }
}
