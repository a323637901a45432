/*
 * On a shutdown, reboot or quick-boot power-off broadcast, tells the channel info about the
 * power-off and starts a scan on the current connection. createFilter builds the set of actions
 * that onReceive checks, so the receiver ignores any other action it is given.
 */
package com.seldezo.platform

import app.core2.AppState
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.core2.ImageUtils

class PowerOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (ImageUtils.isEmpty(action)) {
            return
        }
        // The filter is rebuilt on each broadcast, and only its three actions get past this check.
        val filter = createFilter()
        if (!filter.matchAction(action)) {
            return
        }
        AppState.getChannelInfo().onPowerOff()
        // When there is no connection, the scan is skipped.
        AppState.getConnection()?.startScan()
    }

    companion object {
        fun createFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SHUTDOWN)
            filter.addAction(Intent.ACTION_REBOOT)
            filter.addAction("android.intent.action.QUICKBOOT_POWEROFF")
            return filter
        }
    }
}
