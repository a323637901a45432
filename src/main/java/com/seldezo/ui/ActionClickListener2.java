/*
 * Routes a view click to one of two actions chosen by kind. Kind 0 passes the target to
 * ReportActivity.reportHate, and any other kind resets a ResetDefaultItem target to its default.
 */
package com.seldezo.ui;

import android.view.View;

import app.caldalor.ResetDefaultItem;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The target's runtime type must match kind, or the cast throws ClassCastException. A null
        // ResetDefaultItem target makes the click do nothing.
        switch (this.kind) {
            case 0:
                ReportActivity.reportHate((ReportActivity) this.target);
                return;
            default:
                ResetDefaultItem resetDefaultItem = (ResetDefaultItem) this.target;
                if (resetDefaultItem != null) {
                    resetDefaultItem.resetToDefault();
                    return;
                }
                return;
        }
    }
}
