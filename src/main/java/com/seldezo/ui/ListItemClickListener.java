/*
 * Forwards list item clicks from an AdapterView to the activity's onListItemClick, casting the
 * parent to ListView, so it must only be attached to a ListView.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final ActionBarListActivity activity;

    public ListItemClickListener(ActionBarListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        this.activity.onListItemClick((ListView) parent, view, position, id);
    }
}
