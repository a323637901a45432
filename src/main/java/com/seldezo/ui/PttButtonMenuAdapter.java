/*
 * Shows a context menu for one PTT button with a configure entry and, when the button is editable,
 * a delete entry. getItemCount rebuilds the shared menu list on every call, and the click and bind
 * callbacks read menu ids back from that list by index. While the menu is shown, an event listener
 * refreshes it on event 118 and dismisses it on event 100 once the button can no longer be found.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import app.chat.ContactBase;
import app.core2.AppState;
import events.Event;
import app.icons.Icons;
import app.language.TextFormatter;
import app.util2.Counter;

import java.util.ArrayList;

final class PttButtonMenuAdapter extends MenuDialogController {

	/**
	 * Holds Counter entries whose values are menu ids; getItemCount clears and refills it.
	 */
	final ArrayList menuItems;
	private EventListener listener;

	final PttButtonsActivity activity;
	final ContactBase button;

	@Override
	public final void onItemClick(View view, int index) {
		if ((index >= 0) && (index < menuItems.size())) {
			// Clicks rely on getItemCount having filled the list; an index past its end does
			// nothing.
			int menuId = ((Counter) menuItems.get(index)).getValue();
			// Configure
			if (menuId == R.id.menu_button_configure) {
				Intent intent = new Intent(activity, PttButtonConfigureActivity.class);
				// The configure screen receives the button's id under the buttonId extra.
				intent.putExtra("buttonId", button.getId());
				activity.startActivity(intent);
				return;
			}
			// Delete
			if (menuId == R.id.menu_button_delete) {
				AppState.getPttButtons().isButtonPressed(button);
				return;
			}
		}
	}

	@Override
	public final int getItemCount() {
		// Clearing first stops repeated calls from appending duplicates, so each call yields 1
		// item, or 2 for an editable button.
		menuItems.clear();
		MenuBuilder.addItem(R.id.menu_button_configure, menuItems);
		if (button.isEditable()) {
			MenuBuilder.addItem(R.id.menu_button_delete, menuItems);
		}
		return menuItems.size();
	}

	@Override
	public final void bindItemView(View view, int index) {
		TextFormatter t = AppState.getLanguageManager();
		ImageView icon = view.findViewById(R.id.info_icon);
		TextView name = view.findViewById(R.id.name_text);

		int menuId = 0;
		String label = null;
		String iconName = null;
		if ((index >= 0) && (index < menuItems.size())) {
			menuId = ((Counter) menuItems.get(index)).getValue();
			if (menuId == R.id.menu_button_configure) {
				label = t.lookupString("menu_button_configure");
				iconName = "ic_edit";
			} else if (menuId == R.id.menu_button_delete) {
				label = t.lookupString("menu_button_delete");
				iconName = "ic_delete";
			}
		}

		name.setText(label);
		icon.setVisibility(iconName != null ? View.VISIBLE : View.GONE);
		Icons.setDrawable(icon, iconName);

		// Rows past the list are shown empty and disabled, which matches isItemEnabled.
		boolean enabled = (index >= 0) && (index < menuItems.size());
		icon.setEnabled(enabled);
		view.setEnabled(enabled);
	}

	@Override
	public final boolean isItemEnabled(int index) {
		return (index >= 0) && (index < menuItems.size());
	}

	@Override
	public final void onReady() {
		// Registered on show and removed in onDismissed. Clearing the field afterwards prevents a
		// stale reference.
		listener = new EventListener() {
			@Override
			public final void showItem(@NonNull Event event) {
				switch (event.getType()) {
					case 118:
						// Event 118 asks the dialog to refresh its rows.
						PttButtonMenuAdapter.this.notifyDataChanged();
						break;
					case 100:
						// Event 100 closes the menu only when the button can no longer be found by
						// its id.
						if (AppState.getPttButtons().findButton(button.getId()) == null) {
							PttButtonMenuAdapter.this.dismiss();
						}
						break;
				}
			}
		};
		SeldezoBaseApplication.addEventListener(listener);
	}

	@Override
	public final void onDismissed() {
		// The activity releases its hold on this dialog before the listener is unregistered, and
		// the listener field is then nulled.
		activity.clearDialog(dialog);
		SeldezoBaseApplication.removeEventListener(listener);
		listener = null;
	}

	/**
	 * The list is stored by reference, so getItemCount clears and refills the caller's own list.
	 */
	PttButtonMenuAdapter(PttButtonsActivity activity, ArrayList list, ContactBase button) {
		super(true, true);
		this.activity = activity;
		menuItems = list;
		this.button = button;
	}
}
