package com.seldezo.ui;

/**
 * Failure side of SigninCallback, run on the UI thread: the sign-in flag is cleared and the
 * progress view refreshed, so the form can be used again. The optional follow-up runs last.
 */
final class SigninErrorRunnable implements Runnable {
    final int kind;
    final SigninCallback callback;
    final Runnable next;

    SigninErrorRunnable(SigninCallback callback, Runnable next, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.next = next;
    }

    @Override
    public final void run() {
        SigninActivity.clearSignInInProgress(callback.activity);
        SigninActivity.updateProgress(callback.activity);
        if (next != null) {
            next.run();
        }
    }
}
