/*
 * Receives the account produced by signup and posts a DeferredUiTask carrying it to the activity's
 * UI handler, so the follow-up runs on that handler's thread; it returns Unit for Kotlin.
 */
package com.seldezo.ui;

import accounts.Account2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SignupCallback implements Function1 {
    public final SignupActivity.SignupActivityState state;

    public SignupCallback(SignupActivity.SignupActivityState signupActivityState) {
        this.state = signupActivityState;
    }

    @Override
    public final Object invoke(Object obj) {
        SignupActivity.SignupActivityState state = this.state;
        Account2 account = (Account2) obj;
        state.activity.uiHandler.post(new DeferredUiTask(state, account, 0));
        return Unit.INSTANCE;
    }
}
