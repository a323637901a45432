package com.seldezo.ui;

import android.widget.CompoundButton;

/**
 * Forwards the new checked state by kind: 0 sets the profile notify flag, any other kind sets vox
 * mode.
 */
public final class ToggleCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final SeldezoActivity activity;

    @Override
    public final void onCheckedChanged(CompoundButton p1, boolean p2) {
        switch (kind) {
            case 0:
                ProfileActivity.onVotingChecked((ProfileActivity) activity, p2);
                return;
            default:
                PttButtonConfigureActivity.setVoxMode((PttButtonConfigureActivity) activity, p2);
                return;
        }
    }

    public ToggleCheckedListener(SeldezoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
