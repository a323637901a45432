/*
 * Dismisses the bound BaseDialog when any alert button is pressed, whichever button index arrives.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class AlertDismissListener implements DialogInterface.OnClickListener {
    public final BaseDialog dialog;

    public AlertDismissListener(BaseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The wrapped BaseDialog is closed, not the DialogInterface the platform passes in.
        BaseDialog dialog = this.dialog;
        dialog.dismiss();
    }
}
