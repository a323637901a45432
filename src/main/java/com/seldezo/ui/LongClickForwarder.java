package com.seldezo.ui;

import android.view.View;

/**
 * Передает сообщение о долгом нажатии обратно в ChatController.
 */
public final class LongClickForwarder implements View.OnLongClickListener {

	public LongClickForwarder(ChatController owner) {
		this.owner = owner;
	}


	// View.OnLongClickListener

	@Override
	public final boolean onLongClick(View view) {
		this.owner.onCameraLongClick();
		// Returning true marks the long press as handled.
		return true;
	}


	public final ChatController owner;

}
