/*
 * Forwards editor actions from a sign-up text field to SignupActivity.onEditorDone with only the
 * action id. The boolean it returns tells the text view whether the action was consumed.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SignupEditorActionListener implements TextView.OnEditorActionListener {
    public final SignupActivity activity;

    public SignupEditorActionListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return SignupActivity.onEditorDone(this.activity, actionId);
    }
}
