package com.seldezo.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SigninEditorActionListener implements TextView.OnEditorActionListener {

    public final SigninActivity signin;

    /**
     * The return value tells the text view whether the action was consumed. Only the action id is
     * forwarded.
     */
    @Override
    public final boolean onEditorAction(TextView p1, int p2, KeyEvent p3) {
        return this.signin.onEditorDone(p2);
    }

    public SigninEditorActionListener(SigninActivity signin) {
        this.signin = signin;
    }
}
