/*
 * Routes a tap on a list row to the channel search activity, which opens the profile of the
 * channel at the tapped position.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ChannelItemClickListener implements AdapterView.OnItemClickListener {

    public final FindChannelActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FindChannelActivity.openChannelProfile(this.activity, parent, position);
    }

    public ChannelItemClickListener(FindChannelActivity findChannelActivity) {
        this.activity = findChannelActivity;
    }
}
