package com.seldezo.ui;

import android.content.DialogInterface;

import common.Empty;
import functions.Action;

public final class DialogClickAction implements Action {
    public final BaseDialog target;
    public final DialogInterface.OnClickListener listener;
    public final int which;

    public DialogClickAction(BaseDialog dialog, DialogInterface.OnClickListener listener, int which) {
        this.target = dialog;
        this.listener = listener;
        this.which = which;
    }

    @Override
    public final Object invoke() {
        // Forwards to the listener with the held dialog's underlying dialog and the stored button
        // index.
        listener.onClick(target.dialog, which);
        return Empty.INSTANCE;
    }
}
