/*
 * Shared click handler like the primary one, except it calls openSecondaryItem. It reads the
 * ChatItem from the view's tag and does nothing without a tag or activity.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.view.View;

import app.messages.ChatItem;
import app.ui.AppGlobals;

public final class TagSecondaryClickHandler implements View.OnClickListener {

    public static final TagSecondaryClickHandler INSTANCE = new TagSecondaryClickHandler();

    private TagSecondaryClickHandler() {
    }

    @Override
    public final void onClick(View view) {
        ChatItem item = (ChatItem) view.getTag();

        if (item != null) {
            Activity activity = ViewUtils.getActivity(view);
            if (activity != null) {
                AppGlobals.getUiManager().openSecondaryItem(activity, item);
            }
        }
    }
}
