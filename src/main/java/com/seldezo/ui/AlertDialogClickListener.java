/*
 * Handles a dialog button press by dismissing the wrapped BaseDialog and then, if the owning
 * activity is still alive, asking the global UI manager to refresh that activity.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import app.ui.AppGlobals;

import java.util.Objects;

public final class AlertDialogClickListener implements DialogInterface.OnClickListener {
    public final SeldezoActivityBase activity;

    public final BaseDialog alert;

    public AlertDialogClickListener(SeldezoActivityBase activity, BaseDialog alert) {
        this.activity = activity;
        this.alert = alert;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldezoActivityBase activity = this.activity;
        BaseDialog alert = this.alert;
        // With no activity this throws NullPointerException before the dialog is dismissed.
        Objects.requireNonNull(activity);
        alert.dismiss();
        if (activity.isAlive()) {
            AppGlobals.getUiManager().refresh(activity);
        }
    }
}
