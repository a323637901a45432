/*
 * Forwards each checked change of a switch to ProfileActivity.onPasswordChecked with the new
 * state; the button itself is not passed on.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class ProfileSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ProfileActivity activity;

    public ProfileSwitchListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        ProfileActivity.onPasswordChecked(activity, checked);
    }
}
