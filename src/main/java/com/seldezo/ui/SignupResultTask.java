package com.seldezo.ui;

/**
 * Failed account creation, run on the UI thread: the error code and the optional message go to
 * the sign-up screen, which shows them and focuses the field at fault.
 */
final class SignupResultTask implements Runnable {
    final SignupActivity.SignupActivityState owner;
    final int code;
    final String message;

    SignupResultTask(SignupActivity.SignupActivityState owner, int code, String message) {
        this.owner = owner;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        SignupActivity.showUsernameError(owner.activity, code, message);
    }
}
