/*
 * Delivers a finished channel search to FindChannelActivity when run, but only while the
 * callback's activity is alive and not finishing, and only if this search is still the activity's
 * current request, so results of a replaced search are dropped.
 */
package com.seldezo.ui;

import app.chat.ChannelSearch;
import app.util2.SortedObjectList;

public final class ChannelFoundTask implements Runnable {

	public ChannelFoundTask(FindChannelRequestCallback callback, ChannelSearch channel, SortedObjectList result) {
		this.callback = callback;
		this.channel = channel;
		this.result = result;
	}


	// Runnable

	@Override
	public final void run() {
		FindChannelRequestCallback callback = this.callback;
		ChannelSearch channel = this.channel;
		SortedObjectList result = this.result;
		if (callback.activity.isAlive() && !callback.activity.isFinishing()) {
			if (channel == FindChannelActivity.getSearchRequest(callback.activity)) {
				FindChannelActivity.applyChannelResults(callback.activity, result);
			}
		}
	}


	public final FindChannelRequestCallback callback;
	public final ChannelSearch channel;
	public final SortedObjectList result;

}
