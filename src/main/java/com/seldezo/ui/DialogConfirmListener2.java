/*
 * Dismisses the wrapped dialog when any of its buttons is clicked, whichever button index was
 * pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogConfirmListener2 implements DialogInterface.OnClickListener {
    public final BaseDialog panel;

    public DialogConfirmListener2(BaseDialog baseDialog) {
        this.panel = baseDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseDialog baseDialog = this.panel;
        baseDialog.dismiss();
    }
}
