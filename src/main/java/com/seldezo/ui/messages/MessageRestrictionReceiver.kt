/*
 * Logs a broadcast's action and passes it, with the optional "reason" string extra, to the
 * contacts store's notifyUser; intents without an action are ignored, as is the call when no store
 * exists.
 */
package com.seldezo.ui.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core2.AppState
import app.ui.AppGlobals

class MessageRestrictionReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        val action = intent.action ?: return
        val config = AppState.getConfig()
        AppGlobals.logSink.info("(MESSAGE RESTRICTION) Got instruction $action")
        val reason = intent.getStringExtra("reason")
        AppState.getContactsStore()?.notifyUser(action, reason)
    }
}
