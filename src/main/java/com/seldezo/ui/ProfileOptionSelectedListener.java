/*
 * Spinner listener that, while the profile being edited is a ChannelSettings, maps the selected
 * position through the text-message options and stores the result with setAllowTextMessages.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.profile2.ChannelSettings;

final class ProfileOptionSelectedListener implements AdapterView.OnItemSelectedListener {

	ProfileOptionSelectedListener(final ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (!(ProfileActivity.getEditedProfile(this.activity) instanceof ChannelSettings)) {
			return;
		}
		int value = ProfileActivity.getTextsOptions().toValue(position);
		// Results of -1 or below mean the position has no value, so nothing is stored.
		if (value <= -1) {
			return;
		}
		ChannelSettings settings = (ChannelSettings) ProfileActivity.getEditedProfile(this.activity);
		settings.setAllowTextMessages(value);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) { }

	private final ProfileActivity activity;
}
