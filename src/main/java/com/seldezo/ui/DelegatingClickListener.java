package com.seldezo.ui;

import android.view.View;
import android.widget.PopupWindow;

import accounts.Account2;
import app.calls.Call;
import app.calls.CallContext;
import com.seldezo.ui.dispatch.DispatchCallHistoryActivity;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    public DelegatingClickListener(Object target, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 closes the account hint popup and selects its account. Every other kind accepts a call. The arguments
        // must have the cast types, or a ClassCastException is thrown.
        switch (kind) {
            case 0:
                ListViewAccounts.dismissAndSelectAccount((ListViewAccounts) target, (PopupWindow) firstArg, (Account2) secondArg);
                return;
            default:
                DispatchCallHistoryActivity dcha = (DispatchCallHistoryActivity) target;
                DispatchCallHistoryActivity.acceptCall(dcha, (CallContext)firstArg, (Call)secondArg);
                return;
        }
    }
}
