package com.seldezo.ui;

import android.view.View;

/**
 * Kind 0 expects a ChannelAdminUserListActivity, kind 1 an EmergencyExitDialog, and any other kind
 * a ReportActivity. A mismatched target throws ClassCastException.
 */
public final class ReportAdminClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ReportAdminClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ChannelAdminUserListActivity.startSearch((ChannelAdminUserListActivity) target);
                return;
            case 1:
                EmergencyExitDialog.performAction((EmergencyExitDialog) target);
                return;
            default:
                ReportActivity.reportSpam((ReportActivity) target);
                return;
        }
    }
}
