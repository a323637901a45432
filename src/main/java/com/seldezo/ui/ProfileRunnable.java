/*
 * Runs a deferred ProfileActivity action: 0 shows the new profile image, and any other value
 * reloads the profile.
 */
package com.seldezo.ui;

public final class ProfileRunnable implements Runnable {

	public ProfileRunnable(ProfileActivity act, int val)
	{
		this.action = val;
		this.activity = act;
	}



	public final int action;
	public final ProfileActivity activity;

	@Override
	public final void run()
	{
		ProfileActivity activity = this.activity;
		switch(this.action)
		{
			case 0:
				ProfileActivity.showNewImage(activity);
				return;
			default:
				ProfileActivity.reloadProfile(activity);
		}
	}

}
