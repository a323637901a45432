/*
 * Forwards list item clicks to AdhocUsersActivityBase.handleItemClick with the owner, parent,
 * clicked view and row id; the position is not passed on.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class AdhocUsersClickListener implements AdapterView.OnItemClickListener {
    public final AdhocUsersActivityBase owner;

    public AdhocUsersClickListener(AdhocUsersActivityBase owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AdhocUsersActivityBase.handleItemClick(owner, parent, view, id);
    }
}
