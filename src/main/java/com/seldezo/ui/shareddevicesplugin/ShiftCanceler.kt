package com.seldezo.ui.shareddevicesplugin

import account.DefaultShiftRepository
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.seldezo.plugins.PlugInEnvironment
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Ends a running shift when the device goes back on its charger: with the app in front through
 * the countdown screen, else through a cue of sounds (runNonvisualCue). Unplugging within the
 * countdown keeps the shift.
 */
internal class ShiftCanceler(val environment: PlugInEnvironment) {
    internal var job: Job? = null
    private val scope = MainScope()

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_POWER_CONNECTED -> onPowerConnected()
                Intent.ACTION_POWER_DISCONNECTED -> {
                    job?.cancel()
                    job = null
                }
            }
        }
    }

    fun start() {
        val filter = IntentFilter(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        environment.context.registerReceiver(powerReceiver, filter)
    }

    fun stop() {
        environment.context.unregisterReceiver(powerReceiver)
        job?.cancel()
        scope.cancel()
    }

    /** The app came to the front during the cue: the countdown screen takes over. */
    internal fun onForegroundRestored() {
        showCountdown()
    }

    private fun onPowerConnected() {
        if (!DefaultShiftRepository.isReady() || job?.isActive == true) {
            return
        }
        if (environment.isInForeground) {
            showCountdown()
        } else {
            job = scope.launch { runNonvisualCue() }
        }
    }

    private fun showCountdown() {
        val context = environment.context
        context.startActivity(Intent(context, ShiftCountdownActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
