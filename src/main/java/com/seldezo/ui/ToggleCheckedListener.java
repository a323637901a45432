/*
 * Checked-change handler whose kind picks the screen. Kind 0 passes the new state to the profile
 * activity's voting option. Any other value sets vox mode on the PTT button setup screen.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class ToggleCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final SeldezoActivity activity;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                // The activity must be the class matching kind, or the cast fails when the state
                // changes.
                ProfileActivity.onVotingChecked((ProfileActivity) activity, isChecked);
                return;
            default:
                PttButtonConfigureActivity.setVoxMode((PttButtonConfigureActivity) activity, isChecked);
                return;
        }
    }

    public ToggleCheckedListener(SeldezoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
