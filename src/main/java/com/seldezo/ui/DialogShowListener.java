/*
 * Lets a BaseDialog run its onReady step from the platform's show callback rather than before the
 * dialog is displayed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final BaseDialog owner;
    
    public DialogShowListener(BaseDialog baseDialog) {
        this.owner = baseDialog;
    }

    public final void onShow(DialogInterface dialogInterface) {
        this.owner.onReady();
    }
}
