/*
 * Shared, stateless click handler that reads the ChatItem stored as the view's tag and asks the UI
 * manager to open it from the view's activity. A missing tag or activity makes the click do
 * nothing.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.view.View;

import app.messages.ChatItem;
import app.ui.AppGlobals;

public final class TagClickHandler implements View.OnClickListener {

    public static final TagClickHandler INSTANCE = new TagClickHandler();

    private TagClickHandler() {
    }

    @Override
    public final void onClick(View view) {
        ChatItem item = (ChatItem) view.getTag();

        if (item != null) {
            Activity activity = ViewUtils.getActivity(view);
            if (activity != null) {
                AppGlobals.getUiManager().openItem(activity, item);
            }
        }
    }
}
