package com.seldezo.ui.rennotia

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.rennotia.RennoTiaController

/**
 * Hands Bluetooth ACL links to the headset controller: a new link may be the headset to connect
 * through the SDK, a lost one the headset to let go.
 */
class RennoTiaReceiver(private val controller: RennoTiaController) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> controller.connectDevice(device)
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> controller.removeDevice(device)
        }
    }
}
