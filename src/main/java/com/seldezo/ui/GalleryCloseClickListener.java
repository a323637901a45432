/*
 * A click handler that votes false on the gallery's current item and then dismisses the menu.
 */
package com.seldezo.ui;

import android.view.View;

public final class GalleryCloseClickListener implements View.OnClickListener
{
	@Override
	public final void onClick(View view)
	{
		GalleryMenuProvider presenter = this.presenter;
		// The vote runs before dismissal, while the presenter's activity is still reachable.
		GalleryActivity.voteCurrentItem(presenter.activity, false);
		presenter.dismiss();
	}

	public GalleryCloseClickListener(GalleryMenuProvider presenter)
	{
		this.presenter = presenter;
	}

	public final GalleryMenuProvider presenter;
}
