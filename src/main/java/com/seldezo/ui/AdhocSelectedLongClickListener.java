/*
 * Handles long presses on an item in a list by passing the item's row id, without its position or
 * view, to AdhocUsersActivityBase.onSelectedItemLongClick for the stored owner.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class AdhocSelectedLongClickListener implements AdapterView.OnItemLongClickListener {
    public final AdhocUsersActivityBase owner;

    public AdhocSelectedLongClickListener(AdhocUsersActivityBase owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int index, long id) {
        AdhocUsersActivityBase.onSelectedItemLongClick(owner, id);
        // Returning true marks the long press as consumed.
        return true;
    }
}
