/*
 * A broadcast receiver that closes its activity without a window animation when the broadcast's
 * action matches that activity's finish action.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ibnux.banten.R;

final class ActivityFinishReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The match ignores case, and an activity that is no longer alive is left alone.
		if (activity.getFinishAction().equalsIgnoreCase(action) && activity.isAlive()) {
			activity.getWindow().setWindowAnimations(R.style.AnimationNone);
			activity.finish();
		}
	}

	ActivityFinishReceiver(SeldezoActivityBase activity)
	{
		super();
		this.activity = activity;
	}

	final SeldezoActivityBase activity;
}
