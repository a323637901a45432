package com.seldezo.ui;

import android.view.View;

/**
 * Передает сообщение о долгом нажатии обратно в HistoryDetailsPanel.
 */
public final class LongClickForwarder implements View.OnLongClickListener {

	public LongClickForwarder(HistoryDetailsPanel owner) {
		this.owner = owner;
	}


	// View.OnLongClickListener

	@Override
	public final boolean onLongClick(View view) {
		HistoryDetailsPanel.onLongPress(this.owner);
		// Returning true marks the long press as handled.
		return true;
	}


	public final HistoryDetailsPanel owner;

}
