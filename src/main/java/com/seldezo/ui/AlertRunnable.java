package com.seldezo.ui;

import android.content.Intent;
import android.content.Context;

import app.contacts.model.Contact;

/**
 * Kind 0 opens the send-alert screen for a contact. Any other kind shows a toast from a text over a
 * context.
 */
public final class AlertRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object extra;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                Contact contact = (Contact) extra;
                // Skipped while the activity is not started, so no screen is launched from a
                // stopped activity.
                if (activity.isStarted()) {
                    Intent intent = new Intent(activity, SendAlertActivity.class);
                    // The receiving screen reads the contact id from the "com.seldezo.id" extra.
                    intent.putExtra("com.seldezo.id", contact.getId());
                    activity.startActivity(intent);
                }
                return;
            }
            default:
                Svc.showToast((CharSequence) target, (Context) extra);
                return;
        }
    }

    public AlertRunnable(Object target, Object extra, int kind) {
        this.target = target;
        this.extra = extra;
        this.kind = kind;
    }
}
