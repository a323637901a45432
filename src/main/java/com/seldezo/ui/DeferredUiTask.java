/*
 * Delivers a result to one of three screens when run, and kind picks the screen. Kind 0 hands a
 * created account to the signup activity held in a state object. Kind 1 gives a finished info
 * update to the private-info screen. Any other kind gives the profile screen a ready share key.
 * Both fields must match the kind's casts or ClassCastException is thrown.
 */
package com.seldezo.ui;

import accounts.Account2;

import app.chat.UpdateInfoTask;

public final class DeferredUiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object usersProvider;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    SignupActivity.SignupActivityState state = (SignupActivity.SignupActivityState) this.target;
                    Account2 account = (Account2) this.usersProvider;
                    // The activity is read from the state when the task runs, not when it is
                    // built, so it is whatever the state holds at that moment.
                    SignupActivity.onCreateResult(state.activity, account);
                    return;
                }
            case 1:
                PrivateInfoActivity.onSaveResult((PrivateInfoActivity) this.target, (UpdateInfoTask) this.usersProvider);
                return;
            default:
                ProfileActivity.onShareKeyReady((ProfileActivity) this.target, (String) this.usersProvider);
                return;
        }
    }

    public DeferredUiTask(Object target, Object usersProvider, int kind) {
        this.kind = kind;
        this.target = target;
        this.usersProvider = usersProvider;
    }
}
