/*
 * Spinner listener that, while the profile being edited is a ChannelSettings, maps the selected
 * position through the interrupt-time options and stores the result as the admin interrupt time.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.profile2.ChannelSettings;
import app.profile.TimeOptions;

final class ProfileOptionChangedListener implements AdapterView.OnItemSelectedListener {

	ProfileOptionChangedListener(final ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (ProfileActivity.getEditedProfile(this.activity) instanceof ChannelSettings) {
			int value = ((TimeOptions)ProfileActivity.getInterruptTimeOptions()).toValue(position);
			// toValue results of -1 or below mean the position has no value, so the setting is
			// left unchanged.
			if (value > -1) {
				((ChannelSettings)ProfileActivity.getEditedProfile(this.activity)).setAdminInterruptTime(value);
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) { }

	private final ProfileActivity activity;
}
