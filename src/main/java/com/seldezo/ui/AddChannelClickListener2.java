/*
 * Click listener that, for any clicked view, calls AddChannelActivity.startFindChannel with the
 * activity passed to its constructor.
 */
package com.seldezo.ui;

import android.view.View;

public final class AddChannelClickListener2 implements View.OnClickListener {

	public AddChannelClickListener2(AddChannelActivity activity) {
		this.activity = activity;
	}


	// View.OnClickListener

	@Override
	public final void onClick(View view) {
		AddChannelActivity.startFindChannel(activity);
	}


	public final AddChannelActivity activity;

}
