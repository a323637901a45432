/*
 * Dialog button handler that dismisses the stored dialog and then, if the activity is still alive,
 * opens the store page for the app's own package name.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class AppSettingsDialogListener implements DialogInterface.OnClickListener {
    public final SeldezoActivity activity;
    public final BaseDialog dialog;

    public AppSettingsDialogListener(SeldezoActivity activity, BaseDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SeldezoActivity activity = this.activity;
        BaseDialog dialog = this.dialog;
        dialog.dismiss();
        // A dead activity still has its dialog closed, but nothing is launched.
        if (activity.isAlive()) {
            ViewUtils.openMarketPage(activity, activity.getPackageName());
        }
    }
}
