/*
 * A context menu for one account that offers sign-in and removal actions, depending on client
 * state and configuration. getItemCount rebuilds the shared items list of action resource ids, and
 * bindItemView and onItemClick then read that list by index. onReady registers an event listener
 * that calls rebuildList on certain event types. onDismissed removes that listener and clears the
 * accounts view's dialog reference.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import accounts.Account2;
import app.chat.SessionManager;
import app.core2.AppState;
import events.Event;
import app.icons.Icons;
import app.language.TextFormatter;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.Objects;

final class AccountsMenu extends MenuDialogController
{
	@Override
	public final int getItemCount()
	{
		// The items list comes from the constructor's caller and is cleared and refilled on every
		// count. createDialog and rebuildList therefore always see the current set of actions.
		// With no client the count is 0, so createDialog returns null or rebuildList dismisses the
		// menu.
		items.clear();
		SessionManager core = AppState.getClient();
		if (core != null) {
			// Sign-in is offered when the client is offline, or when it is online as a different
			// user than this account.
			if (!core.isOnline() || !core.getCurrentUser().isSameAs(account))
				items.add(R.id.menu_accounts_signin);
			// Removal is offered only for an account that is not managed, and only while the
			// configuration allows removal.
			if (!account.isManaged() && (boolean)AppState.getConfig().getAccountRemovalAllowed().getValue())
				items.add(R.id.menu_accounts_remove);
		}

		return items.size();
	}

	@Override
	public final void onItemClick(View view, int index)
	{
		if ((index >= 0) && (index < items.size())) {
			// Each entry is a menu resource id, so the row position maps directly to an action.
			int actionId = (Integer)items.get(index);
			if (actionId == R.id.menu_accounts_signin) {
                ListViewAccounts.onAccountSelected(this.accountsView, this.account);
			}
			else if (actionId == R.id.menu_accounts_remove) {
				ListViewAccounts accountsView = this.accountsView;
				Account2 account = this.account;
				Objects.requireNonNull(accountsView);
				// The configuration is checked again at click time because it may have changed
				// since the list was built.
				if (account != null) {
					SessionManager core = AppState.getClient();
					if ((core != null) && (boolean)AppState.getConfig().getAccountRemovalAllowed().getValue())
						core.removeAccount(account, null);
				}
            }
		}
	}

	@Override
	public final void bindItemView(View view, int itemIndex)
	{
		TextFormatter text = AppState.getLanguageManager();
		ImageView icon = (ImageView)view.findViewById(R.id.info_icon);
		TextView value = (TextView)view.findViewById(R.id.name_text);
		String iconName = null;
		String label = null;
		if ((itemIndex >= 0) && (itemIndex < items.size())) {
			int itemId = (Integer)items.get(itemIndex);
			if (itemId == R.id.menu_accounts_signin) {
				label = text.lookupString("menu_accounts_signin");
				iconName = "ic_sign_in";
			}
			else if (itemId == R.id.menu_accounts_remove) {
				label = text.lookupString("menu_accounts_remove");
				iconName = "ic_delete";
			}
		}

		value.setText(label);
		icon.setVisibility((iconName != null) ? View.VISIBLE : View.GONE);
		Icons.setDrawable(icon, iconName);
		icon.setEnabled(true);
		view.setEnabled(true);
	}

	@Override
	public final void onReady()
	{
		// The listener lives from onReady until onDismissed. Each matching event type rebuilds the
		// list, which may dismiss the menu if no actions are left.
		listener = new EventListener() {
			@Override
			public final void showItem(@NonNull Event event)
			{
				switch (event.getType()) {
					case 0:
					case 1:
					case 2:
					case 54:
					case 66:
					case 21:
					case 22:
					case 23:
					case 24:
						rebuildList();
						break;
				}
			}
		};
		SeldezoBaseApplication.addEventListener(listener);
	}

	@Override
	public final void onDismissed()
	{
		SeldezoBaseApplication.removeEventListener(listener);
		listener = null;
		// The view's dialog reference is cleared only if it still points at this menu's dialog, so
		// a newer dialog is not dropped.
		if (ListViewAccounts.getDialog(accountsView) != dialog)
			return;
		ListViewAccounts.clearDialog(accountsView);
	}

	AccountsMenu(ListViewAccounts accountsView, ArrayList items, Account2 account)
	{
		super(true, true);
        this.accountsView = accountsView;
        this.items = items;
        this.account = account;
	}

    final Account2 account;
    final ListViewAccounts accountsView;
	final ArrayList items;
	private EventListener listener;
}
