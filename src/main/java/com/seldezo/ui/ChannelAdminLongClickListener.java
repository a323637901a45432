/*
 * Forwards a long press on a row of the channel admin user list to
 * ChannelAdminUserListActivity.onUserLongClick, passing the row id.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ChannelAdminLongClickListener implements AdapterView.OnItemLongClickListener {

    public final ChannelAdminUserListActivity activity;

    public ChannelAdminLongClickListener(ChannelAdminUserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int index, long id) {
        ChannelAdminUserListActivity.onUserLongClick(this.activity, id);
        // Returning true marks the long press as consumed.
        return true;
    }
}
