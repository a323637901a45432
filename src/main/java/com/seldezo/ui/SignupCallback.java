package com.seldezo.ui;

import accounts.Account2;
import fa.o0;
import lang.functions.l_2;

public final class SignupCallback implements l_2 {
    public final SignupActivityState state;

    public SignupCallback(SignupActivityState signupActivityState) {
        this.state = signupActivityState;
    }

    @Override
    public final Object invoke(Object obj) {
        SignupActivityState state = this.state;
        Account2 account = (Account2) obj;
        // The account is handed to the UI handler rather than used in this call; a non-Account2
        // value throws on the cast.
        state.activity.uiHandler.post(new DeferredUiTask(state, account, 0));
        return o0.a;
    }
}
