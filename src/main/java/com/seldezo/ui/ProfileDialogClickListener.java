/*
 * Dialog button handler that dismisses the dialog it was built with. The DialogInterface and the
 * button pressed are ignored.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ProfileDialogClickListener implements DialogInterface.OnClickListener {
    public final BaseDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseDialog dialog = this.dialog;
        dialog.dismiss();
    }

    public ProfileDialogClickListener(BaseDialog dialog) {
        this.dialog = dialog;
    }
}
