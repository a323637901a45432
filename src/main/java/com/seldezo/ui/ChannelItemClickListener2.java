/*
 * Forwards list item clicks to `FindChannelActivity`, passing the adapter and the clicked
 * position. The clicked view and the row id are not used.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ChannelItemClickListener2
implements AdapterView.OnItemClickListener
{
    public final FindChannelActivity activity;

    public ChannelItemClickListener2(FindChannelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FindChannelActivity.onSearchItemClick(activity, parent, position);
    }
}
