/*
 * Forwards changes of the anonymous checkbox to the profile activity with the new checked value;
 * which button fired is ignored.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class ProfileCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final ProfileActivity activity;

    public ProfileCheckedListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ProfileActivity.onAnonymousChecked(this.activity, isChecked);
    }
}
