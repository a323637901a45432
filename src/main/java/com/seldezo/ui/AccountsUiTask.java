/*
 * An action that posts an ActionTask with code 1 for the accounts activity onto the app's UI
 * runner.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.settings2.Action;

public final class AccountsUiTask implements Action
{
	@Override
	public final void run()
	{
		AccountsActivity activity = this.activity;
		// getClass serves as a null check, so a null activity fails here rather than later on the
		// UI runner.
		activity.getClass();
		AppState.getUiRunner().post(new ActionTask(activity, 1));
	}

	public final AccountsActivity activity;

	public AccountsUiTask(AccountsActivity activity)
	{
		this.activity = activity;
	}
}
