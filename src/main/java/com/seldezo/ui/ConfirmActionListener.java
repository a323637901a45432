package com.seldezo.ui;

import android.content.DialogInterface;

public final class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final SeldezoActivity activity;
    public final BaseDialog controller;

    public ConfirmActionListener(SeldezoActivity activity, BaseDialog controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The dialog and button are ignored; any click closes the stored dialog.
        this.activity.dismissDialog(this.controller);
    }
}
