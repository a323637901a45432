/*
 * Forwards each item click in a users list to DetailsScreen.onUserClick, passing the stored
 * controller and the clicked row's id.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class UsersListClickListener implements AdapterView.OnItemClickListener {
    public final DetailsScreen controller;

    public UsersListClickListener(DetailsScreen controller) {
        this.controller = controller;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Passes the row id, not the position.
        DetailsScreen.onUserClick(this.controller, id);
    }
}
