package com.seldezo.ui;

import android.content.Intent;

public final class ImagePickCloseAction implements ua.a_2
{
	@Override
	public final Object invoke()
	{
		SeldezoActivityBase activity = this.activity;
		Intent intent2 = ImagePickActivity.pendingGalleryIntent;
        // Finishing the activity is the whole action, and the returned value is always the same
        // constant.
        activity.finish();
		return fa.o0.a;
	}

	public ImagePickCloseAction(ImagePickActivity activity)
	{
		this.activity = activity;
	}

	public final ImagePickActivity activity;
}
