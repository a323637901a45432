/*
 * Guards three BluetoothHeadset calls for a given device: checking whether audio is connected, and
 * starting or stopping voice recognition. Each returns false when the platform call throws, so
 * false covers both a negative answer and a failure. A null device is passed through unchanged.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset

class BluetoothHeadsetWrapper(private val headset: BluetoothHeadset) {

    /**
     * See BluetoothHeadset.isAudioConnected().
     */
    @SuppressLint("MissingPermission")
    fun isAudioConnected(device: BluetoothDevice?): Boolean {
        try {
            return headset.isAudioConnected(device)
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * See BluetoothHeadset.startVoiceRecognition().
     */
    @SuppressLint("MissingPermission")
    fun startVoiceRecognition(device: BluetoothDevice?): Boolean {
        try {
            return headset.startVoiceRecognition(device)
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * See BluetoothHeadset.stopVoiceRecognition().
     */
    @SuppressLint("MissingPermission")
    fun stopVoiceRecognition(device: BluetoothDevice?): Boolean {
        try {
            return headset.stopVoiceRecognition(device)
        } catch (e: Throwable) {
            return false
        }
    }
}
