package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Forwards item clicks to the activity. The cast assumes the adapter view is a ListView.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final ActionBarListActivity activity;

    public ListItemClickListener(ActionBarListActivity pCaller) {
        this.activity = pCaller;
    }

    @Override
    public final void onItemClick(AdapterView p, View v, int position, long id) {
        this.activity.onListItemClick((ListView) p, v, position, id);
    }
}
