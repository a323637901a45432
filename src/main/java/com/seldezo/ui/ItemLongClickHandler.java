/*
 * Forwards a long press on a history list row to the chat controller by row id. It returns true,
 * so Android treats the press as consumed and sends no click.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
    public final ChatController owner;

    public ItemLongClickHandler(ChatController detailsPanel) {
        this.owner = detailsPanel;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
        this.owner.onHistoryItemLongClick(rowId);
        return true;
    }
}
