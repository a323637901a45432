/*
 * Passes each long press on a list item, by list and position, to
 * PttButtonsActivity.handleItemLongClick; its result tells the list whether the press was
 * consumed.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class PttLongClickListener implements AdapterView.OnItemLongClickListener {

    public final PttButtonsActivity activity;

    public PttLongClickListener(PttButtonsActivity pttButtonsActivity) {
        this.activity = pttButtonsActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        return PttButtonsActivity.handleItemLongClick(this.activity, adapterView, position);
    }
}
