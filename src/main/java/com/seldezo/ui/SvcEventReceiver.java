/*
 * Reacts to system broadcasts on behalf of a Svc. Ringer mode and interruption filter changes
 * refresh the service's ringer state, while time zone or clock changes reset ServerClock's
 * formatters. Other actions are ignored.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.ServerClock;

final class SvcEventReceiver extends BroadcastReceiver {
    final Svc service;

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are compared against literal strings with the literal first, so a null action
        // matches nothing and falls through.
        if ("android.media.RINGER_MODE_CHANGED".equals(action)) {
            Svc.updateRingerModeFromStatic(this.service);
            return;
        }
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            ServerClock.resetFormatters();
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            ServerClock.resetFormatters();
        } else if ("android.app.action.INTERRUPTION_FILTER_CHANGED".equals(action)) {
            Svc.updateRingerModeFromStatic(this.service);
        }
    }

    SvcEventReceiver(Svc service) {
        this.service = service;
    }
}
