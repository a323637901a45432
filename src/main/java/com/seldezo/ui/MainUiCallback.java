/*
 * Settings action that, when run, posts a DispatchRunnable4 of type 0 for the captured home tabs
 * page to the main activity's UI thread. A null page throws before anything is posted.
 */
package com.seldezo.ui;

import android.app.Activity;

import java.util.Objects;

import app.settings2.Action;

public final class MainUiCallback
	implements Action {

	public MainUiCallback(HomeTabsPage page, MainActivity activity) {
		this.page = page;
		this.activity = activity;
	}

	@Override
	public final void run() {
		final HomeTabsPage page = this.page;
		Activity activity = this.activity;
		Objects.requireNonNull(page);
		activity.runOnUiThread(new DispatchRunnable4(page, 0));
	}

	public final HomeTabsPage page;
	public final MainActivity activity;
}
