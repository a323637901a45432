package com.seldezo.ui;

import app.chat.StatusUtils;
import app.chat.TaskCallback;
import app.contacts.model.Contact;

final class StateChangeListener implements TaskCallback {
    final Contact contact;

    StateChangeListener(Contact contact) {
        this.contact = contact;
    }

    @Override
    public final void onComplete() {
        StatusUtils.clearStatus(this);
    }

    @Override
    public final void onResult(boolean success) {
        // The failure toast is dropped while an activity transition is in progress; success passes
        // through unchanged.
        if (!ActivityTransitionTracker.getInstance().isActive()) {
            MainActivity.showFailedToast(this.contact, success);
        }
    }
}
