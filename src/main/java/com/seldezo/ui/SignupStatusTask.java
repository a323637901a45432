package com.seldezo.ui;

/**
 * Shows the stored username error code and text on the outer signup activity held by the state
 * holder.
 */
public final class SignupStatusTask implements Runnable {
    public final SignupActivity.SignupActivityState holder;
    public final Integer usersProvider;
    public final String value;

    public SignupStatusTask(SignupActivity.SignupActivityState holder, Integer usersProvider, String value) {
        this.holder = holder;
        this.usersProvider = usersProvider;
        this.value = value;
    }

    @Override
    public final void run() {
        SignupActivity.SignupActivityState holder = this.holder;
        Integer usersProvider = this.usersProvider;
        String value = this.value;
        SignupActivity.showUsernameError(holder.activity, usersProvider, value);
    }
}
