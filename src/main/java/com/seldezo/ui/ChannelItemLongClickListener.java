/*
 * Forwards long clicks on list items to `FindChannelActivity`, passing position and row id. It
 * always returns true, reporting the long click as handled to the `AdapterView`.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ChannelItemLongClickListener
implements AdapterView.OnItemLongClickListener
{
    public final FindChannelActivity activity;

    public ChannelItemLongClickListener(FindChannelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FindChannelActivity.onRecentItemLongClick(activity, parent, position, id);
        return true;
    }
}
