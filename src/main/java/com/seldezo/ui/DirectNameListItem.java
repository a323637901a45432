package com.seldezo.ui;

/**
 * A contact row that shows the contact's own name instead of its display name; its long-press
 * menu is titled with that name too (ListLongClickListener).
 */
class DirectNameListItem extends ContactListItemView {

	@Override
	protected CharSequence getNameText() {
		return (item != null) ? item.getName() : null;
	}
}
