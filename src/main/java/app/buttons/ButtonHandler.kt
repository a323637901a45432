/*
 * Declares the key and intent handling contract for push-to-talk buttons. It also holds no-op
 * static hooks and a device-info helper whose single shared instance is exposed through the
 * companion.
 */
package app.buttons

import android.content.Intent
import android.os.Build
import app.contacts.model.Contact
import com.seldezo.ui.BaseDialog
import java.util.Locale

interface ButtonHandler {
	fun start()
	fun reset()
	fun isActive(): Boolean
	fun isEnabled(): Boolean

	fun dispatchKey(code: Int, isBroadcast: Boolean): Boolean
	fun getButtonFor(code: Int): ButtonKind?
	fun handleKey(code: Int, isBroadcast: Boolean): Boolean
	fun isKeyHandled(code: Int): Boolean
	fun dispatchAction(action: String, intent: Intent): Boolean
	fun resolveAction(action: String, intent: Intent): Int
	fun consumeAction(action: String, intent: Intent): Boolean
	fun setListener(contact: Contact?)
	fun getFilter(): ContactFilter
	fun showPopup(popup: BaseDialog, hwButtons: ArrayList<HardwareSoftButton>)

	fun isAccepted(code: Int): Boolean
	fun isRejected(code: Int): Boolean

	// No-op hooks
	object ButtonHooks {
		@Suppress("unused")
		@JvmStatic
		fun checkPopupButtons(popupDialog: BaseDialog, buttons: ArrayList<*>) {
		}

		@Suppress("unused")
		@JvmStatic
		fun checkActionIntent(action: String, intent: Intent) {
		}
	}

	class DeviceInfo private constructor() {
		fun getManufacturer(): String {
			return try {
				// Reads Build.MANUFACTURER by reflection. A non-string, null or empty value, or a
				// failed read, falls back to the placeholder. The result is lower-cased with
				// Locale.ROOT so it doesn't depend on the device locale, so "ABC" becomes "abc".
				val notUsedValue = Build::class.java.getField("MANUFACTURER").get(null)
				val manufacturer: String? = if (notUsedValue is String) notUsedValue else null
				(if (manufacturer.isNullOrEmpty()) "Unknown manufacturer" else manufacturer)
			} catch (e: Exception) {
				"Unknown manufacturer"
			}.lowercase(Locale.ROOT)
		}

		companion object {
			/**
			 * The private constructor makes this the only instance, and hwInfo hands it out.
			 */
			internal val instance = DeviceInfo()
		}
	}

	companion object {
		val hwInfo: DeviceInfo = DeviceInfo.instance
	}
}
