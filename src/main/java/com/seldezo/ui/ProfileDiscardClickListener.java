/*
 * Dialog button handler that closes the dialog and then finishes the profile activity, regardless
 * of which button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import java.util.Objects;

public final class ProfileDiscardClickListener implements DialogInterface.OnClickListener {
    public final ProfileActivity activity;
    public final BaseDialog dialogHandler;

    public ProfileDiscardClickListener(ProfileActivity profileActivity, BaseDialog baseDialog) {
        this.activity = profileActivity;
        this.dialogHandler = baseDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SeldezoActivityBase seldezoActivityBase = this.activity;
        BaseDialog dialog = this.dialogHandler;
        // Throws NullPointerException before the dialog is touched if no activity was given.
        Objects.requireNonNull(seldezoActivityBase);
        dialog.dismiss();
        seldezoActivityBase.finish();
    }
}
