/*
 * Forwards list item clicks to ChatController.onItemClicked with the owner, the clicked view and
 * the row id, dropping the parent and position.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final ChatController owner;

    public ItemClickListener(ChatController owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ChatController.onItemClicked(owner, view, id);
    }
}
