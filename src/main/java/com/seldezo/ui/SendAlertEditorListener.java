/*
 * Passes a text field's editor actions to SendAlertActivity.handleEditorAction with only the
 * action id; its result tells the field whether the action was consumed.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SendAlertEditorListener implements TextView.OnEditorActionListener {
    public final SendAlertActivity activity;

    public SendAlertEditorListener(SendAlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return SendAlertActivity.handleEditorAction(activity, actionId);
    }
}
