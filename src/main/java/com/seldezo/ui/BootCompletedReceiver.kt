/*
 * Receives a broadcast and passes its intent, which may be null, to a BootHandler built on the
 * application context.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    final override fun onReceive(context: Context, intent: Intent?) {
        BootHandler(context.applicationContext).handleIntent(intent)
    }
}
