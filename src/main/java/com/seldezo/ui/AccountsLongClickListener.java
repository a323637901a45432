/*
 * Forwards a long press on an account row to ListViewAccounts.showAccountMenu with the row id, and
 * returns true so the press counts as consumed.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class AccountsLongClickListener implements AdapterView.OnItemLongClickListener {
    public AccountsLongClickListener(ListViewAccounts list) { this.list = list; }
    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
        ListViewAccounts.showAccountMenu(list, id);
        return true;
    }
    public final ListViewAccounts list;
}
