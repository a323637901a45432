package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ListItemClickListener3 implements AdapterView.OnItemClickListener {
    public final DetailsScreen controller;

    public ListItemClickListener3(DetailsScreen controller) {
        this.controller = controller;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Passes the row id, not the position.
        DetailsScreen.onUserClick(this.controller, id);
    }
}
