/*
 * An action that posts DispatchRunnable8 with code 1 for the home tabs page onto the activity's UI
 * thread.
 */
package com.seldezo.ui;

import android.app.Activity;

import app.chat.DispatchRunnable8;
import app.settings2.Action;

public final class UiThreadPoster implements Action
{
	@Override
	public final void run()
	{
		HomeTabsPage presenter = this.presenter;
		Activity activity = this.activity;
		// getClass is a null check, so a null presenter fails before anything is posted.
		presenter.getClass();
		activity.runOnUiThread(new DispatchRunnable8(presenter, 1));
	}

	public final MainActivity activity;
	public final HomeTabsPage presenter;

	public UiThreadPoster(HomeTabsPage presenter, MainActivity activity)
	{
		this.presenter = presenter;
		this.activity = activity;
	}
}
