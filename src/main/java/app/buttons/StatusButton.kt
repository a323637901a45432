/*
 * Tracks whether a named device is known to a connection manager. It publishes scan results
 * through the inherited connectionState while registered between onConnect and onDisconnect.
 */
package app.buttons

import app.bluetooth.ConnectionManager
import app.bluetooth.ScanCallback
import com.seldezo.pttbuttons.ConnectionStateBase

class StatusButton(
	val statusName: String?,
	private val statusSource: ConnectionManager
) : ConnectionStateBase(), ScanCallback {
	override val isConnected: Boolean
		get() {
			return statusSource.hasDevice(statusName)
		}

	override fun onConnect() {
		super.onConnect()
		statusSource.addCallback(this)
		// Publishes the current value at once instead of waiting for a scan.
		connectionState.onNext(isConnected)
	}

	override fun onDisconnect() {
		super.onDisconnect()
		statusSource.removeCallback(this)
	}

	override fun onScanResult(deviceId: String?, deviceName: String?, state: Int) {
		if(deviceId!=statusName) return
		// Only state 2 publishes true; any other state publishes false.
		if (state == 2) {
			connectionState.onNext(true)
		}
		else {
			connectionState.onNext(false)
		}
	}

	override fun onDeviceUpdated(
		deviceId: String?,
		deviceName: String?,
		isPaired: Boolean,
		connectionState: Int
	) {
	}
}
