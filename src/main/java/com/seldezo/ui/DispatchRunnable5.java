/*
 * Runs one of three deferred UI actions chosen by kind, casting the untyped first and third fields
 * to what that branch expects, so a mismatched pair fails with ClassCastException only when run
 * executes.
 */
package com.seldezo.ui;

import app.chat.BlockedUsersRequest;

public final class DispatchRunnable5 implements Runnable {
    /**
     * 0 selects the sign-in branch, 1 the profile branch, and every other value falls to the QR
     * branch.
     */
    public final int kind;
    public final Object first;
    public final Object third;

    public DispatchRunnable5(Object first, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SigninCallback signinCallback = (SigninCallback) this.first;
                // Sign-in state is cleared and progress updated before the optional follow-up
                // runnable, which may be null.
                SigninActivity.clearSignInInProgress(signinCallback.activity);
                SigninActivity.updateProgress(signinCallback.activity);
                Runnable runnable = (Runnable) this.third;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 1:
                ProfileActivity profileActivity = (ProfileActivity) this.first;
                ProfileActivity.onUserInfoLoaded(profileActivity, (BlockedUsersRequest.BlockedUser) this.third);
                return;
            default:
                QRCodeCaptureActivity qRCodeCaptureActivity = (QRCodeCaptureActivity) this.first;
                QRCodeCaptureActivity.handleResult2(qRCodeCaptureActivity, (String) this.third);
                return;
        }
    }
}
