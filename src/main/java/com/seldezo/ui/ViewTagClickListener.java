package com.seldezo.ui;

import android.app.Activity;
import android.view.View;

import app.channel.ChatEntry;

/**
 * Shared click listener that opens the profile for the `ChatEntry` stored in the clicked view's
 * tag. Clicks are ignored when no `Activity` can be found for the view.
 */
public final class ViewTagClickListener
implements View.OnClickListener
{
    public static final ViewTagClickListener INSTANCE = new ViewTagClickListener();

    @Override
    public final void onClick(View view) {
        Activity activity = UiUtils.getActivity(view);
        if (activity != null) {
            // The view's tag must be a `ChatEntry` or null, or this cast fails.
            MainActivity.showProfile(activity, (ChatEntry)view.getTag());
        }
    }

    private ViewTagClickListener() {}
}
