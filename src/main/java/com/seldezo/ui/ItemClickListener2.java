package com.seldezo.ui;

import android.view.View;

import app.list.ItemAction;

import view.events.VisibilityListener;

public final class ItemClickListener2 implements VisibilityListener {

	public final ItemAction handler;

	public final ItemListAdapter.ListItem item;

	public ItemClickListener2(ItemAction handler, ItemListAdapter.ListItem item) {
		this.handler = handler;
		this.item = item;
	}

	/**
	 * Hands the bound entry to the handler on every visibility change, whatever the view.
	 */
	@Override
	public final void onVisibilityChanged(View view) {
		handler.accept(item);
	}
}
