/*
 * An action that posts a PageRunnable with code 3 for the home tabs page onto the activity's UI
 * thread.
 */
package com.seldezo.ui;

import android.app.Activity;

import app.settings2.Action;
import app.tasks.PageRunnable;

public final class ProfileUiPoster implements Action
{
	@Override
	public final void run()
	{
		HomeTabsPage presenter = this.presenter;
		Activity activity = this.activity;
		// getClass is a null check, so a null presenter fails here rather than on the UI thread.
		presenter.getClass();
		activity.runOnUiThread(new PageRunnable(presenter, 3));
	}

	public final MainActivity activity;
	public final HomeTabsPage presenter;

	public ProfileUiPoster(HomeTabsPage presenter, MainActivity activity)
	{
		this.presenter = presenter;
		this.activity = activity;
	}
}
