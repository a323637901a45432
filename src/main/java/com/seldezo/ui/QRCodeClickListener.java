/*
 * A click handler that saves the QR code image of its display activity.
 */
package com.seldezo.ui;

import android.view.View;

public final class QRCodeClickListener implements View.OnClickListener
{
	@Override
	public final void onClick(View view)
	{
		QRCodeDisplayActivity.saveImage(activity);
	}

	public QRCodeClickListener(QRCodeDisplayActivity activity)
	{
		this.activity = activity;
	}

	public final QRCodeDisplayActivity activity;
}
