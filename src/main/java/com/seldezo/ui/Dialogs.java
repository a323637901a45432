package com.seldezo.ui;

import android.app.Dialog;

/**
 * Closes a platform dialog whose window may already be detached, as the screens do for their
 * current dialog.
 */
final class Dialogs {
    private Dialogs() {
    }

    static void dismissSafely(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
    }
}
