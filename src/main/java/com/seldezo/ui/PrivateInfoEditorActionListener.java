/*
 * Delegates editor actions to the static PrivateInfoActivity.onEditorAction with the stored
 * activity and returns its result as the handled flag.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class PrivateInfoEditorActionListener implements TextView.OnEditorActionListener {
    public final PrivateInfoActivity activity;

    public PrivateInfoEditorActionListener(PrivateInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return PrivateInfoActivity.onEditorAction(this.activity, actionId);
    }
}
