/*
 * Calls the wrapped dialog's release method whenever it reports a dismissal, whether by button,
 * back key or code.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final BaseDialog panel;

    public DismissListener(BaseDialog baseDialog) {
        this.panel = baseDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.panel.release();
    }
}
