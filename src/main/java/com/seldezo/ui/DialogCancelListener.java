/*
 * Dismisses the bound BaseDialog when its dialog is cancelled, for example by back press, and
 * ignores the platform interface passed in.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final BaseDialog dialog;

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        BaseDialog dialog = this.dialog;
        dialog.dismiss();
    }

    public DialogCancelListener(BaseDialog dialog) {
        this.dialog = dialog;
    }
}
