/*
 * Sets the UI to locked when the screen-off broadcast arrives, and to unlocked for any other
 * action, including a missing intent or action.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ui.AppGlobals

class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppGlobals.uiManager.setLocked(intent?.action.equals(Intent.ACTION_SCREEN_OFF, false))
    }
}
