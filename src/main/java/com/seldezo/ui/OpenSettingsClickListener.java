/*
 * Dialog button handler on the main screen that closes the given dialog and opens the behavior
 * settings screen, whichever button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity;

public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final BaseDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SeldezoActivityBase seldezoActivityBase = activity;
        BaseDialog alertDialog = dialog;
        int screenFlags = MainActivity.SCREEN_FLAGS;
        // The stored dialog is dismissed, not the DialogInterface passed in, and only then is the
        // settings activity started from the main activity.
        alertDialog.dismiss();
        seldezoActivityBase.startActivity(new Intent(seldezoActivityBase, SettingsBehaviorActivity.class));
    }

    public OpenSettingsClickListener(MainActivity activity, BaseDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
