package com.seldezo.ui;

import common.Empty;
import functions.Action;

public final class DismissDialogAction implements Action {
    public final BaseDialog target;

    public DismissDialogAction(BaseDialog zDialog) {
        this.target = zDialog;
    }

    @Override
    public final Object invoke() {
        // Runs the dialog's show callbacks. No dismiss call is made here.
        BaseDialog.invokeShowCallbacks(this.target);
        return Empty.INSTANCE;
    }
}
