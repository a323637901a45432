/*
 * A Kotlin callback that finishes the image-pick activity and returns Unit.
 */
package com.seldezo.ui;

import android.content.Intent;

public final class ImagePickCloseAction implements kotlin.jvm.functions.Function0
{
	@Override
	public final Object invoke()
	{
		SeldezoActivityBase activity = this.activity;
		Intent intent2 = ImagePickActivity.pendingGalleryIntent;
        activity.finish();
		// Function0 requires a returned value, so Unit is returned.
		return kotlin.Unit.INSTANCE;
	}

	public ImagePickCloseAction(ImagePickActivity activity)
	{
		this.activity = activity;
	}

	public final ImagePickActivity activity;
}
