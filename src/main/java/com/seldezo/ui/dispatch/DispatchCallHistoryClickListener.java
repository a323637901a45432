/*
 * Captures an activity, a call context and a call when constructed, so that a later click on the
 * view runs DispatchCallHistoryActivity.end$lambda$0 with exactly those three values.
 */
package com.seldezo.ui.dispatch;

import android.view.View;

import app.calls.Call;
import app.calls.CallContext;

public final class DispatchCallHistoryClickListener implements View.OnClickListener {
    public final DispatchCallHistoryActivity activity;
    public final CallContext model;
    public final Call item;

    public DispatchCallHistoryClickListener(DispatchCallHistoryActivity activity, CallContext model, Call item) {
        this.activity = activity;
        this.model = model;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        DispatchCallHistoryActivity.end$lambda$0(activity, model, item);
    }
}
