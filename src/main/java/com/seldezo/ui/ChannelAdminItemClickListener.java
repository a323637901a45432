/*
 * Handles clicks on the channel admin user list by passing the stored activity and the clicked
 * row's id to ChannelAdminUserListActivity.onUserClick; the view and position are unused.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ChannelAdminItemClickListener implements AdapterView.OnItemClickListener {

	public ChannelAdminItemClickListener(ChannelAdminUserListActivity a) {
		this.activity = a;
	}

	@Override
	public final void onItemClick(AdapterView<?> a, View v, int position, long id) {
		ChannelAdminUserListActivity activity = this.activity;
		ChannelAdminUserListActivity.onUserClick(activity, id);
	}

	public final ChannelAdminUserListActivity activity;
}
