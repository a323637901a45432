/*
 * Dialog button listener that ignores which button was pressed and calls the helper's onDismiss,
 * so every button ends the dialog the same way.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final ProgressDialogHelper handler;

    public ConfirmClickListener(ProgressDialogHelper progressDialogHelper) {
        this.handler = progressDialogHelper;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.handler.onDismiss();
    }
}
