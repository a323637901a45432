package com.seldezo.ui;

import android.content.DialogInterface;

/**
 * Cancel button of the sign-in confirmation: closes the dialog without signing in.
 */
final class SigninCancelListener implements DialogInterface.OnClickListener {
    final SeldezoActivity activity;
    final BaseDialog dialog;

    SigninCancelListener(SeldezoActivity activity, BaseDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.dismissDialog(dialog);
    }
}
