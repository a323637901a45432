/*
 * Adapts a view visibility callback to an item-level listener. On any visibility change it passes
 * the list item captured at construction to the handler's onVisible and ignores the view argument.
 */
package com.seldezo.ui;

import android.view.View;

import listeners.ItemVisibilityListener;

import view.events.VisibilityListener;

public final class ItemVisibilityForwarder implements VisibilityListener {

	public final ItemVisibilityListener<ItemListAdapter.ListItem> handler;

	public final ItemListAdapter.ListItem item;

	public ItemVisibilityForwarder(ItemVisibilityListener<ItemListAdapter.ListItem> handler, ItemListAdapter.ListItem item) {
		this.handler = handler;
		this.item = item;
	}

	@Override
	public final void onVisibilityChanged(View view) {
		handler.onVisible(item);
	}
}
