/*
 * Dialog button handler that hides the soft keyboard of the wrapped dialog and then dismisses it,
 * whichever button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    public final BaseDialog baseDialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseDialog dialog = this.baseDialog;
        int invalidIndex = MainActivity.INVALID_INDEX;
        // The keyboard is hidden first, while the dialog is still showing.
        KeyboardUtils.hideDialogKeyboard(dialog.dialog);
        dialog.dismiss();
    }

    public ConfirmDialogClickListener(BaseDialog baseDialog) {
        this.baseDialog = baseDialog;
    }
}
