package com.seldezo.ui;

import android.app.Activity;
import android.view.View;

import app.channel.Channel2;
import app.channel.ChatEntry;

import java.util.Objects;

/**
 * Shared click listener in which kind selects both the action and the type target is cast to. A
 * mismatch throws ClassCastException.
 */
public final class ListItemClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    ContactRowBinder binder = (ContactListItemView) this.target;
                    Objects.requireNonNull(binder);
                    Object tag = view.getTag();
                    // The view tag must be an array of at least two entries, contact first and
                    // then channel. Any other tag is ignored.
                    if (tag instanceof Object[]) {
                        Object[] items = (Object[]) tag;
                        if (items.length > 1) {
                            ChatEntry contact = (ChatEntry) items[0];
                            ChatEntry channel = (Channel2) items[1];
                            Activity activity = ViewUtils.getActivity(view);
                            // Without an activity behind the view, the click does nothing.
                            if (activity != null) {
                                ContactRowBinder.ListMode mode = binder.listMode;
                                // Only the channel-users and talk-screen modes open the user
                                // inside its channel, and only when a channel is present.
                                // Otherwise the plain contact opens.
                                if (mode != ContactRowBinder.ListMode.CHANNEL_USERS
                                        && mode != ContactRowBinder.ListMode.TALK_SCREEN || channel == null) {
                                    MainActivity.openContact(activity, contact);
                                } else {
                                    MainActivity.openChannelUser(activity, contact.getName(), channel.getName());
                                }
                            }
                        }
                    }
                    return;
                }
            case 1:
                ProfileActivity.onLanguagesClicked((ProfileActivity) this.target);
                return;
            default:
                {
                    ((kotlin.jvm.functions.Function0) this.target).invoke();
                    return;
                }
        }
    }

    public ListItemClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
