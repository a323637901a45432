/*
 * Checked-change listener that forwards the new state by kind: 0 to
 * ProfileActivity.onAdminTalkChecked, any other kind to
 * PttButtonConfigureActivity.setRemoteControlEnabled. The activity is cast per kind, so a
 * mismatched activity fails on the first toggle.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final SeldezoActivity activity;

    public ToggleListener(SeldezoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        switch (this.kind) {
            case 0:
                ProfileActivity.onAdminTalkChecked((ProfileActivity) this.activity, checked);
                break;
            default:
                PttButtonConfigureActivity.setRemoteControlEnabled((PttButtonConfigureActivity) this.activity, checked);
                break;
        }
    }
}
