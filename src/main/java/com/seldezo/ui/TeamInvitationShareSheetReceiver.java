package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.chat.AppServices;

/**
 * Hears which app the user picked in the share sheet of a team invitation (ShareHelper) and
 * reports it, with whether the invitation was a resend, as "invite_coworkers_selected".
 */
public final class TeamInvitationShareSheetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        AppServices.getLogger().onAvatarChange(chosen != null ? chosen.getPackageName() : null,
                intent.getBooleanExtra("com.seldezo.RESEND", false));
    }
}
