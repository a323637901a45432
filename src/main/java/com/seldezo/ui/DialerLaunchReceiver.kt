/*
 * Starts the app's launch intent on a secret-code broadcast whose data host matches the expected
 * code; a null intent, another action or another host is ignored, as is a null context.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.core2.AppState

/**
 * Launches the app when the user dials *#*#93556#*#* from the dialer.
 */
class DialerLaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null ||
            intent.action != Telephony.Sms.Intents.SECRET_CODE_ACTION ||
            intent.data?.host != "93556") {
            return
        }
        context?.startActivity(AppState.createLaunchIntent())
    }
}
