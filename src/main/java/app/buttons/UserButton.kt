/*
 * Reports whether a named device is paired in a Bluetooth controller. While registered as a
 * callback, it publishes true on characteristic reads and false on characteristic changes for that
 * device.
 */
package app.buttons

import app.bluetooth.BluetoothController
import app.bluetooth.DeviceCallback
import com.seldezo.pttbuttons.ConnectionStateBase

class UserButton(
	val userName: String?,
	private val userStatusSource: BluetoothController?,
) : ConnectionStateBase(), DeviceCallback {
	override val isConnected: Boolean
		get(): Boolean {
			val userName = userName

			// A null name or a null controller both make this false.
			if (userName != null) {
				val isConnected = userStatusSource?.isPaired(userName)

				if (isConnected != null) {
					return isConnected
				}
			}

			return false
		}

	override fun onConnect() {
		super.onConnect()
		userStatusSource?.addCallback(this)
	}

	override fun onDisconnect() {
		super.onDisconnect()
		userStatusSource?.removeCallback(this)
	}

	override fun onCharacteristicRead(deviceId: String?, characteristicUuid: String?) {
		// Events for other devices are ignored, and a null userName matches only events whose
		// deviceId is also null.
		if(deviceId != userName) return
		connectionState.onNext(true)
	}

	override fun onCharacteristicChanged(deviceId: String?, characteristicUuid: String?) {
		if(deviceId != userName) return
		connectionState.onNext(false)
	}

	override fun onReadRemoteRssi(rssi: Int, status: Int) {}
	override fun onCharacteristicWrite(deviceId: String?, characteristicUuid: String?) {}
}
