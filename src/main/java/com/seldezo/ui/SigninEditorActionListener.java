/*
 * Lets the sign-in activity handle an editor action by its id. Its result is returned, so true
 * marks the action as handled and false leaves the default behavior.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SigninEditorActionListener implements TextView.OnEditorActionListener {

    public final SigninActivity signin;

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return this.signin.onEditorDone(actionId);
    }

    public SigninEditorActionListener(SigninActivity signin) {
        this.signin = signin;
    }
}
