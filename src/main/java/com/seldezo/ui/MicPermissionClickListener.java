package com.seldezo.ui;

import android.content.DialogInterface;

/**
 * The "app manager" button of the microphone permission error: closes the dialog and opens the
 * app's system details page, where the permission can be granted.
 */
final class MicPermissionClickListener implements DialogInterface.OnClickListener {
    private final SeldezoActivityBase activity;
    private final BaseDialog dialog;

    MicPermissionClickListener(SeldezoActivityBase activity, BaseDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
        UiUtils.openOwnAppSettings(activity);
    }
}
