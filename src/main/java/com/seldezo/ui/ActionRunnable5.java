/*
 * Runs one of four UI actions, chosen by the kind passed at construction: 0 refreshes the
 * application state held by an AppLifecycleCallbacks, 1 and 2 call static handlers on
 * ChangePasswordActivity and ProfileActivity, and any other value notifies a
 * RecentsUpdateTimer.RecentsListener.
 */
package com.seldezo.ui;

public final class ActionRunnable5 implements Runnable {
    public final int kind;

    public final Object target;

    public ActionRunnable5(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must be of the class that matches kind; otherwise the cast throws
        // ClassCastException when the runnable runs.
        switch (this.kind) {
            case 0:
                AppLifecycleCallbacks callbacks = (AppLifecycleCallbacks) this.target;
                callbacks.application.refreshState();
                break;
            case 1:
                ChangePasswordActivity.handleChangeSuccess((ChangePasswordActivity) this.target);
                break;
            case 2:
                ProfileActivity.refreshAddonButtons((ProfileActivity) this.target);
                break;
            default:
                ((RecentsUpdateTimer.RecentsListener) this.target).onRecentsUpdate();
                break;
        }
    }
}
