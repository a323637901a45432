/*
 * Dialog button handler that dismisses the given BaseDialog whichever button was pressed, without
 * touching the DialogInterface it receives.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {

    public final BaseDialog listener;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.listener.dismiss();
    }

    public DialogDismissListener(BaseDialog listener) {
        this.listener = listener;
    }
}
