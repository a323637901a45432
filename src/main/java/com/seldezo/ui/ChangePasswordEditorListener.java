/*
 * Adapts TextView editor actions to ChangePasswordActivity.onEditorDone, passing the held activity
 * and the action id. Its boolean result tells the editor whether the action was handled.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class ChangePasswordEditorListener implements TextView.OnEditorActionListener {
    public final ChangePasswordActivity activity;

    public ChangePasswordEditorListener(ChangePasswordActivity changePasswordActivity) {
        this.activity = changePasswordActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return ChangePasswordActivity.onEditorDone(this.activity, actionId);
    }
}
