/*
 * Routes an item click by kind: 0 goes to HomeTabsPage with the item id, 1 to PttButtonsActivity
 * with view and position, and any other value to SigninActivity's account selection, so the target
 * must be of the type its kind casts to.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (this.kind) {
			case 0:
				HomeTabsPage.onChannelClick((HomeTabsPage)this.target, parent, id);
				break;
			case 1:
				PttButtonsActivity.handleItemClick((PttButtonsActivity)this.target, parent, view, position);
				break;
			default:
				((SigninActivity)this.target).onAccountSelected(id);
				break;
		}
	}

	// Constructor
	public ItemClickDispatcher(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	public final int kind;
	public final Object target;
}
