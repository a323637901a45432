package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import app.buttons.KeyResult
import app.chat.AppServices

/**
 * Receives the media buttons that MediaButtonController's session routes to it and hands each key
 * event to the key dispatcher.
 */
class MediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        handleMediaButtonEvent(intent)
    }

    companion object {
        /**
         * True when the dispatcher handled the event; anything but a media button intent is left
         * alone.
         */
        @JvmStatic
        fun handleMediaButtonEvent(intent: Intent?): Boolean {
            if (intent == null || intent.action != Intent.ACTION_MEDIA_BUTTON) {
                return false
            }
            @Suppress("DEPRECATION")
            val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
            val dispatcher = AppServices.getSessionStore() ?: return false
            return dispatcher.onKeyEvent(event) == KeyResult.HANDLED
        }
    }
}
