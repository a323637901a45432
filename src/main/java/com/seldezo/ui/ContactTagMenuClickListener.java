/*
 * Reads the ChatEntry stored as the clicked view's tag and shows it in the current main activity.
 */
package com.seldezo.ui;

import android.view.View;

import app.channel.ChatEntry;

public final class ContactTagMenuClickListener implements View.OnClickListener {

    public static final ContactTagMenuClickListener INSTANCE = new ContactTagMenuClickListener();

    @Override
    public final void onClick(View v) {
        ChatEntry tag = (ChatEntry) v.getTag();
        if (tag != null) {
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                // The mode follows the count: a count of 3 gives mode 2, and a count of 0 gives
                // mode 1. A missing tag or activity does nothing.
                activity.showEntry(tag, tag.getCount() > 0 ? 2 : 1);
            }
        }
    }

    private ContactTagMenuClickListener() {
    }
}
