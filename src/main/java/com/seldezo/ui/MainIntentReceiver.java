/*
 * Handles the show-contact broadcast for MainActivity. Intent extras decide whether the history
 * screen or the talk screen opens; any other action is ignored.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.channel.BaseChannelUser;
import app.contacts.model.ChannelUser;
import app.core2.ImageUtils;

final class MainIntentReceiver extends BroadcastReceiver {
    final MainActivity activity;

    MainIntentReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        ChannelUser channelUser;
        String action = intent.getAction();
        // The action match ignores case. A null action gives false, because
        // String.equalsIgnoreCase returns false for null.
        if (MainActivity.getShowContactAction().equalsIgnoreCase(action)) {
            // The history flag is checked first, so when both flags are set only the history
            // screen opens. When neither flag is set, nothing happens.
            if (intent.getBooleanExtra("com.seldezo.openHistoryScreen", false)) {
                MainActivity.openHistoryForContact(this.activity, intent.getStringExtra("com.seldezo.id"));
            } else if (intent.getBooleanExtra("com.seldezo.openTalkScreen", false)) {
                String stringExtra = intent.getStringExtra("com.seldezo.channelUser");
                // A channel user is built only when ImageUtils.isEmpty reports the extra as not
                // empty. Its roles come from the roles extra, which defaults to 0; otherwise null
                // is passed on.
                if (!ImageUtils.isEmpty(stringExtra)) {
                    channelUser = BaseChannelUser.createUserWithRole(stringExtra, null, intent.getIntExtra("com.seldezo.channelUserRoles", 0));
                } else {
                    channelUser = null;
                }
                // The id and subchannel extras are passed as read, so either is null when absent
                // from the intent.
                this.activity.openTalkForChannel(intent.getStringExtra("com.seldezo.id"), intent.getStringExtra("com.seldezo.subchannel"), channelUser);
            }
        }
    }
}
