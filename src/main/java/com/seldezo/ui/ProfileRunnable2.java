package com.seldezo.ui;

import app.rennotia.RennoTiaController;

/**
 * Kind 0 expects a ProfileActivity target, and any other kind a RennoTiaController. A mismatch
 * throws ClassCastException.
 */
public final class ProfileRunnable2 implements Runnable {
    public final int kind;
    public final Object target;

    public ProfileRunnable2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ProfileActivity.updateLayoutState((ProfileActivity) target);
                return;
            default:
                RennoTiaController.notifyConnection((RennoTiaController) target);
                return;
        }
    }
}
