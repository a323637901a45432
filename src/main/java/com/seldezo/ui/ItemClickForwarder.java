/*
 * Forwards list item clicks to the menu dialog controller with the clicked row view and position.
 * The adapter view and row id are dropped.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder implements AdapterView.OnItemClickListener {
    public final MenuDialogController owner;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MenuDialogController.dispatchItemClick(owner, view, position);
    }

    public ItemClickForwarder(MenuDialogController owner) {
        this.owner = owner;
    }
}
