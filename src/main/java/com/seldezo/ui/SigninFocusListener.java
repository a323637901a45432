/*
 * Passes the focus state of the watched view to `SigninActivity.setPasswordPlaceholder`, each time
 * focus is gained or lost.
 */
package com.seldezo.ui;

import android.view.View;

public final class SigninFocusListener
implements View.OnFocusChangeListener
{
    public final SigninActivity activity;

    public SigninFocusListener(SigninActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        this.activity.setPasswordPlaceholder(hasFocus);
    }
}
