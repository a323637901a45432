/*
 * Applies the image option picked in a spinner to the profile being edited in a ProfileActivity,
 * but only when that profile is a ChannelSettings; other profiles are left unchanged.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.profile.ChannelImagesOptions;
import app.profile2.ChannelSettings;

final class ProfileImagesSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ProfileActivity activity;

    ProfileImagesSpinnerListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (ProfileActivity.getEditedProfile(this.activity) instanceof ChannelSettings) {
            int value = ((ChannelImagesOptions)ProfileActivity.getImagesOptions()).toValue(position);
            // toValue maps the spinner position to a stored value, and a negative result leaves
            // the setting unchanged.
            if (value > -1) {
                ((ChannelSettings) ProfileActivity.getEditedProfile(this.activity)).setImg(value);
            }
        }
    }

    /**
     * Clearing the selection changes nothing.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
