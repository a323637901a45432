/*
 * Reads the ChatEntry stored as the clicked view's tag and shows it in the current main activity,
 * always in mode 2. A missing tag or activity does nothing.
 */
package com.seldezo.ui;

import android.view.View;

import app.channel.ChatEntry;

public final class TagClickListener implements View.OnClickListener {

    public static final TagClickListener INSTANCE = new TagClickListener();

    @Override
    public final void onClick(View v) {
        ChatEntry tag = (ChatEntry) v.getTag();
        if (tag != null) {
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.showEntry(tag, 2);
            }
        }
    }

    private TagClickListener() {
    }
}
