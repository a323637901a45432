/*
 * Click listener that starts channel creation on the AddChannelActivity it was built with,
 * whichever view was clicked.
 */
package com.seldezo.ui;

import android.view.View;

public final class AddChannelClickListener implements View.OnClickListener {
    public final AddChannelActivity activity;

    public AddChannelClickListener(AddChannelActivity addChannelActivity) {
        this.activity = addChannelActivity;
    }

    @Override
    public final void onClick(View view) {
        AddChannelActivity.startCreateChannel(this.activity);
    }
}
