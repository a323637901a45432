/*
 * Spinner selection handler on the profile screen that turns the chosen position into a user
 * interrupt time and stores it on the profile being edited.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.profile.TimeOptions;
import app.profile2.ChannelSettings;

final class ProfileItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final ProfileActivity activity;

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a channel settings profile takes the value; other profiles ignore the selection.
        if (ProfileActivity.getEditedProfile(this.activity) instanceof ChannelSettings) {
            int interruptTime = ((TimeOptions)ProfileActivity.getInterruptTimeOptions()).toValue(position);
            // A negative mapped value means that position has no time, so the current setting is
            // kept.
            if (interruptTime > -1) {
                ((ChannelSettings)ProfileActivity.getEditedProfile(this.activity)).setUserInterruptTime(interruptTime);
            }
        }
    }

    /**
     * Clearing the selection leaves the stored interrupt time as it is.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    ProfileItemSelectedListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }
}
