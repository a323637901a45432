/*
 * Routes each item click in an adapter view to the static ListViewAccounts.onAccountItemSelected
 * handler, passing the stored list and the clicked row's id.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class AccountItemClickListener implements AdapterView.OnItemClickListener {
    public final ListViewAccounts list;

    public AccountItemClickListener(ListViewAccounts listViewAccounts) {
        this.list = listViewAccounts;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Passes the row id, not the position.
        ListViewAccounts.onAccountItemSelected(this.list, id);
    }
}
