/*
 * When run, shows a username error on the signup screen with the stored code and message. The
 * activity is read from the state holder at run time.
 */
package com.seldezo.ui;

public final class SignupStatusTask implements Runnable {
    public final SignupActivity.SignupActivityState holder;
    /**
     * The code is a boxed Integer and is passed on as is, so a null value reaches
     * showUsernameError unchanged.
     */
    public final Integer code;
    public final String message;

    public SignupStatusTask(SignupActivity.SignupActivityState holder, Integer code, String message) {
        this.holder = holder;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        SignupActivity.showUsernameError(this.holder.activity, this.code, this.message);
    }
}
