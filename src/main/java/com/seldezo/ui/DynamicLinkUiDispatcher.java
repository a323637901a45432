/*
 * Receives a generated dynamic link and, on the UI thread of the listener's activity, runs an
 * AddUserSearchTask with that URL plus the channel and both format lists captured at construction.
 */
package com.seldezo.ui;

import com.seldezo.client.dynamiclinks.DynamicLinkCallback;

import app.util2.SortedObjectList;

public final class DynamicLinkUiDispatcher implements DynamicLinkCallback {

	public DynamicLinkUiDispatcher(AddUserListener activity, String channel, SortedObjectList primaryFormat, SortedObjectList secondaryFormat) {
		this.activity = activity;
		// The constructor's channel argument is stored as linkUrl.
		this.linkUrl = channel;
		this.primaryFormat = primaryFormat;
		this.secondaryFormat = secondaryFormat;
	}

	@Override
	public final void onLinkGenerated(String url) {
		activity.activity.runOnUiThread(new AddUserSearchTask(activity, this.linkUrl, primaryFormat, secondaryFormat, url));
	}

	public final AddUserListener activity;
	public final String linkUrl;
	public final SortedObjectList primaryFormat;
	public final SortedObjectList secondaryFormat;
}
