/*
 * Runs one of two activity actions, chosen by mode, when invoked as a Kotlin Function0, and
 * returns Unit.
 */
package com.seldezo.ui;

import android.content.Intent;

public final class ActivityAction implements kotlin.jvm.functions.Function0 {
    public final SeldezoActivityBase activity;
    public final int mode;

    public ActivityAction(SeldezoActivityBase activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Mode 0 requires the activity to be a MainActivity and any other mode an
        // ImagePickActivity; a mismatched pairing throws ClassCastException at the cast.
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                // The open dialog is closed first so that the new countdown dialog replaces it in
                // currentDialog.
                mainActivity.closeDialog();
                mainActivity.currentDialog = new EmergencyCountdownDialog().createDialog(mainActivity, null);
                return kotlin.Unit.INSTANCE;
            default:
                Intent intent = ImagePickActivity.pendingGalleryIntent;
                ((ImagePickActivity) this.activity).finish();
                return kotlin.Unit.INSTANCE;
        }
    }
}
