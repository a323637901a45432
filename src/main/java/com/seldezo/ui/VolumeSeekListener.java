/*
 * Maps seek bar progress to a per-user volume in dB. It shows the value in the profile's volume
 * text and sends it to the session under the profile contact's name.
 */
package com.seldezo.ui;

import android.widget.SeekBar;

import app.chat.SessionManager;
import app.language.TextFormatter;

import java.text.NumberFormat;

final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	final ProfileActivity activity;
	final TextFormatter strings;
	final SessionManager core;

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Progress is offset by 40, so progress 0 gives -40, 40 gives 0 and 50 gives 10. This also
		// runs for changes made in code, because fromUser is not checked.
		int volume = progress - 40;
		ProfileActivity.getVolumeValueText(activity).setText(strings.lookupString("profile_user_volume_db").replace(
				"%value%", NumberFormat.getInstance().format(volume)));
		String name = ProfileActivity.getContact(activity).getName();
		// A contact without a name still gets its label updated, but no level is set.
		if(name != null) {
			core.setMemberLevel(name, volume);
		}
	}

	VolumeSeekListener(ProfileActivity activity, TextFormatter strings, SessionManager core) {
		super();
		this.activity = activity;
		this.strings = strings;
		this.core = core;
	}
}
