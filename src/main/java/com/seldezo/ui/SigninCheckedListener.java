/*
 * Passes the button's checked state to the sign-in activity's meshChecked on every change, whether
 * it comes from the user or from setChecked in code.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class SigninCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final SigninActivity signin;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.signin.meshChecked(isChecked);
    }

    public SigninCheckedListener(SigninActivity signin) {
        this.signin = signin;
    }
}
