/*
 * Reports whether a wired headset is plugged in by scanning the audio manager's output devices for
 * the wired headphones or wired headset type. With no audio manager it answers false, and if
 * listing devices throws, it falls back to the superclass check.
 */
package app.core2

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import app.settings2.ConfigAccess

class BluetoothScoOutput(config: ConfigAccess) : AudioRouteController(config) {

    // AudioRouteController
    @RequiresApi(Build.VERSION_CODES.M)
    override fun isWiredHeadsetConnected(): Boolean {
        val audioManager = audioManager ?: return false

        try {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            if (devices != null) {
                for (device in devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        return true
                    }
                }
            }
        } catch (_: Throwable) {
            return super.isWiredHeadsetConnected()
        }

        return false
    }
}
