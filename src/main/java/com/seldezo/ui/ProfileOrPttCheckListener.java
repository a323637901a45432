/*
 * Checked-change listener that forwards only the new checked state: kind 0 to
 * ProfileActivity.onLocationsChecked, any other kind to PttButtonConfigureActivity.setVoxOption.
 * The activity is cast per kind, so the pair must match.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class ProfileOrPttCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final SeldezoActivity activity;

    public ProfileOrPttCheckListener(SeldezoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (this.kind) {
            case 0:
                ProfileActivity.onLocationsChecked((ProfileActivity) this.activity, checked);
                break;
            default:
                PttButtonConfigureActivity.setVoxOption((PttButtonConfigureActivity) this.activity, checked);
                break;
        }
    }
}
