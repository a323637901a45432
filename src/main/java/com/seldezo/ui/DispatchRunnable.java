/*
 * A runnable that forwards two stored objects to one of two static handlers, chosen by a kind
 * code.
 */
package com.seldezo.ui;

import app.chat.UserInfoRequest;

public final class DispatchRunnable implements Runnable
{
	@Override
	public final void run()
	{
		switch (kind) {
		// Kind 0 casts first to DetailsScreen and second to MainActivity.
		case 0: {
			DetailsScreen dialog = (DetailsScreen)first;
			MainActivity activity = (MainActivity)second;
			DetailsScreen.onActivityReady(dialog, activity);
			break;
		}
		// Every other kind casts first to PrivateInfoActivity and second to UserInfoRequest, so a
		// wrong pairing fails with a ClassCastException.
		default: {
			PrivateInfoActivity activity = (PrivateInfoActivity)first;
			UserInfoRequest request = (UserInfoRequest)second;
			PrivateInfoActivity.onLoadResult(activity, request);
			break;
		}
		}
	}

	public DispatchRunnable(Object first, Object second, int kind)
	{
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	public final Object first;
	public final Object second;
	public final int kind;
}
