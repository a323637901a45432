/*
 * Dismisses the stored BaseDialog whichever button was pressed, ignoring the DialogInterface and
 * button index it is given.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogCloseListener implements DialogInterface.OnClickListener {
    public final BaseDialog dialog;

    public DialogCloseListener(BaseDialog baseDialog) {
        this.dialog = baseDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseDialog baseDialog = this.dialog;
        baseDialog.dismiss();
    }
}
