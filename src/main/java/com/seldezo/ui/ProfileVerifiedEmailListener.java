/*
 * Checked-change listener that passes only the new checked state to the profile activity's
 * verified-email handler; the button itself is not forwarded.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class ProfileVerifiedEmailListener implements CompoundButton.OnCheckedChangeListener {
    public final ProfileActivity activity;

    public ProfileVerifiedEmailListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ProfileActivity.onVerifiedEmailChecked(this.activity, isChecked);
    }
}
