package com.seldezo.pttbuttons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import app.ui.AppGlobals

/**
 * Whether a wired headset, whose button is the headset PTT button, is plugged in. The audio
 * manager's outputs give the current value; while observed, the headset-plug broadcast gives the
 * changes.
 */
class HeadsetConnectionMonitor : ConnectionStateBase() {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectionState.onNext(intent.getIntExtra("state", 0) == 1)
        }
    }

    override val isConnected: Boolean
        get() {
            val audio = AppGlobals.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            }
        }

    override fun onConnect() {
        super.onConnect()
        AppGlobals.appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
    }

    override fun onDisconnect() {
        super.onDisconnect()
        AppGlobals.appContext.unregisterReceiver(receiver)
    }
}
