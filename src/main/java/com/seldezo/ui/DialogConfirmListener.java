/*
 * Dialog button listener that dismisses its BaseDialog whichever button was pressed, since the
 * which argument is ignored.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final BaseDialog owner;

    public DialogConfirmListener(BaseDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        owner.dismiss();
    }
}
