/*
 * Answers two device questions for key handling: whether the maker string read from Build names
 * Kyocera, and what numeric key code the platform assigns to the camera key name.
 */
package app.buttons2

import android.os.Build
import android.view.KeyEvent
import java.util.Locale

object DeviceKeyUtils {
    @JvmStatic
    fun isKyoceraDevice(): Boolean {
        // Helper function to check for kyocera devices
        var accManufacturer: String? = null
        try {
            // The field is read by reflection, and any failure leaves the value null.
            accManufacturer = Build::class.java.getField("MANUFACTURER").get(
                null) as? String
        } catch (e: Exception) {
            // Falls back to the default name below
        }

        if (accManufacturer.isNullOrEmpty()) {
            accManufacturer = "Unknown manufacturer"
        }

        if (accManufacturer?.lowercase(Locale.ROOT)?.contains(("kyocera")) ?: false) {
            return true
        }

        return false
    }

    @JvmStatic
    fun getCameraKeyCode(): Int {
        return KeyEvent.keyCodeFromString("KEYCODE_CAMERA")
    }
}
