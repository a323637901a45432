package com.seldezo.ui;

import app.rennotia.RennoTiaController;

public final class DelayedCallback implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 expects target to be a ProfileActivity. Any other kind casts it to
        // RennoTiaController, so a mismatched target throws.
        switch (this.kind) {
            case 0:
                ProfileActivity.refreshIfVisible((ProfileActivity) target);
                return;
            default:
                RennoTiaController.onDelayedReconnect((RennoTiaController) target);
        }
    }
}
