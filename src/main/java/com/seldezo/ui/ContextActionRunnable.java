/*
 * Runnable that picks an action by type: 0 refreshes a MainActivity's menu, 1 reports categories
 * loaded to a ProfileActivity, and any other value applies font scaling to the application. The
 * object must match the type, or the cast throws.
 */
package com.seldezo.ui;

import android.content.ContextWrapper;

import app.fontscale.FontScaleHelper;

public final class ContextActionRunnable implements Runnable{

	public ContextActionRunnable(ContextWrapper object, int type) {
		this.type = type;
		this.object = object;
	}

	@Override
	public final void run() {
		switch (this.type) {
			case 0:
				MainActivity mainActivity = (MainActivity)this.object;
				mainActivity.refreshMenu();
				break;
			case 1:
				ProfileActivity.onCategoriesLoaded((ProfileActivity)this.object);
				break;
			default:
				SeldezoBaseApplication application = (SeldezoBaseApplication)this.object;
				FontScaleHelper.scaler.apply(application);
		}

	}

	public final int type;
	public final ContextWrapper object;
}
