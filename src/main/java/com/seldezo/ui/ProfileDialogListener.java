package com.seldezo.ui;

import android.content.DialogInterface;

public final class ProfileDialogListener implements DialogInterface.OnClickListener {
    public final ProfileActivity activity;
    public final BaseDialog controller;

    public ProfileDialogListener(ProfileActivity activity, BaseDialog controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The dialog and button are ignored; every click calls ProfileActivity.deleteChannel with the
        // stored dialog.
        ProfileActivity.deleteChannel(this.activity, this.controller);
    }
}
