/*
 * Receives a signup result as a Kotlin two-argument function. It casts the arguments to an Integer
 * code and a String message, posts a SignupStatusTask to the activity's UI handler, and returns
 * Unit.
 */
package com.seldezo.ui;

public final class SignupResultCallback implements kotlin.jvm.functions.Function2 {

    public final SignupActivity.SignupActivityState owner;

    public SignupResultCallback(SignupActivity.SignupActivityState owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        SignupActivity.SignupActivityState owner = this.owner;
        Integer code = (Integer) arg0;
        String message = (String) arg1;
        owner.activity.uiHandler.post(new SignupStatusTask(owner, code, message));
        return kotlin.Unit.INSTANCE;
    }
}
