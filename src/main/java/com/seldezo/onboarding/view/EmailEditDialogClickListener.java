/*
 * Forwards a click on a dialog button to EmailEditFragment.onDialogButtonClicked for the stored
 * fragment.
 */
package com.seldezo.onboarding.view;

import android.content.DialogInterface;

public final class EmailEditDialogClickListener implements DialogInterface.OnClickListener {

    public final EmailEditFragment fragment;

    public EmailEditDialogClickListener(EmailEditFragment emailEditFragment) {
        this.fragment = emailEditFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The button id in which is ignored, so every dialog button this listener is attached to
        // has the same effect.
        EmailEditFragment.onDialogButtonClicked(this.fragment);
    }
}
