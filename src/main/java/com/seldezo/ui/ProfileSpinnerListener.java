/*
 * A spinner listener that stores the selected position as the verified-phone requirement when the
 * edited profile holds channel settings.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.profile2.ChannelSettings;

final class ProfileSpinnerListener implements AdapterView.OnItemSelectedListener
{
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (ProfileActivity.getEditedProfile(activity) instanceof ChannelSettings) {
			// A position of -1 means no valid selection and is skipped. Otherwise the position is
			// used as the requirement value.
			if (position > -1)
				((ChannelSettings)ProfileActivity.getEditedProfile(activity)).setRequireVerifiedPhone(position);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent)
	{
	}

	ProfileSpinnerListener(ProfileActivity activity)
	{
		this.activity = activity;
	}

	final ProfileActivity activity;
}
