/*
 * Passes the id of a long-pressed row to DetailsScreen.onUserLongClick for the owning screen, and
 * returns true to consume the press.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ContactsLongClickListener implements AdapterView.OnItemLongClickListener {
    public ContactsLongClickListener(DetailsScreen owner) { this.owner = owner; }
    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
        DetailsScreen.onUserLongClick(owner, id);
        return true;
    }
    public final DetailsScreen owner;
}
