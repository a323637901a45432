package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class AccountItemClickListener implements AdapterView.OnItemClickListener {
    public final ListViewAccounts list;

    public AccountItemClickListener(ListViewAccounts listViewAccounts) {
        this.list = listViewAccounts;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // Passes the row id j, not the position i.
        ListViewAccounts.onAccountItemSelected(this.list, j);
    }
}
