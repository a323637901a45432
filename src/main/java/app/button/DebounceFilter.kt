package app.button

import app.core2.AppState
import android.os.Build
import android.os.SystemClock
import app.chat.ContactBase
import app.buttons.ButtonHandler
import app.buttons.ButtonState
import app.buttons2.HardwareButton
import app.buttons2.TeloKeyHandler
import app.core2.ImageUtils
import java.util.Locale

/**
 * Debounce filter for rugged-device hardware button events.
 *
 * @property lastButtonCode Last processed key code.
 * @property lastTime Timestamp of the last press or release event.
 * @property lastState Last classified key state.
 */
class DebounceFilter {
    /**
     * Press and release share this state. A repeat press of the same key within 500 ms is dropped
     * only when no release was accepted between the two presses.
     */
    private var lastButtonCode = -1
    private var lastTime = -1L
    private var lastState: ButtonState = ButtonState.RELEASED

    /** Determine whether the device is treated as rugged for debounce handling. */
    private fun isRuggedDevice(): Boolean {
        val manufacturer = ButtonHandler.hwInfo.getManufacturer()
        // These substring checks are case-sensitive, unlike the lowercased Build.MANUFACTURER
        // lookup.
        return manufacturer.contains("qualcomm") ||
            manufacturer.contains("britetia") ||
            TeloKeyHandler.isKnownModel ||
            (
                buildManufacturer().lowercase(Locale.ROOT) in ruggedManufacturers
            )
    }

    /**
     * Determine whether a press event should be debounced for rugged devices.
     * @param button Incoming button.
     * @param isKeyboard True when the press came without a KeyEvent.
     * @return 2 when the press is discarded, else 3.
     */
    fun debouncePress(button: ContactBase, isKeyboard: Boolean): Int {
        if (button !is HardwareButton) return 3
        if (!isRuggedDevice()) {
            return 3
        }

        // Uptime is monotonic, so wall-clock changes cannot shrink or stretch the debounce window.
        val currentTime = SystemClock.uptimeMillis()
        // For these vendors, presses that carry a KeyEvent are dropped while timers are paused.
        // Such dropped presses leave the debounce state unchanged.
        if (ImageUtils.toLowerCase(buildManufacturer()) in repeatGuardVendors && !isKeyboard) {
            if (!AppState.getLazyTimers().isActive()) {
                return 2
            }
        }

        // The window counts from the last accepted event. Example: key 24 accepted at t=1000, a
        // repeat at 1300 is dropped, and a repeat at 1600 passes.
        if (lastState == ButtonState.PRESSED &&
            lastButtonCode == button.keyCode &&
            currentTime - lastTime < 500L) {
            return 2
        }

        // Only accepted events update the state.
        lastTime = currentTime
        lastButtonCode = button.keyCode
        lastState = ButtonState.PRESSED
        return 3
    }

    /**
     * Determine whether a release event should be debounced for rugged devices.
     * @param button Incoming button.
     * @return 2 when the release is discarded, else 3.
     */
    fun debounceRelease(button: ContactBase): Int {
        if (button !is HardwareButton) return 3
        if (!isRuggedDevice()) {
            return 3
        }

        val currentTime = SystemClock.uptimeMillis()
        if (lastState == ButtonState.RELEASED &&
            lastButtonCode == button.keyCode &&
            currentTime - lastTime < 500L) {
            return 2
        }

        lastTime = currentTime
        lastButtonCode = button.keyCode
        lastState = ButtonState.RELEASED
        return 3
    }

    companion object {
        /** Manufacturers treated as rugged for debounce handling. */
        private val ruggedManufacturers = arrayOf(
            "honeywell", "ruggear", "droi", "crosscall",
            "samsung", "spectralink", "kyocera"
        )

        /** Vendors that guard duplicate presses during pause. */
        private val repeatGuardVendors = arrayOf(
            "kyocera", "spectralink"
        )

        /** Reads Build.MANUFACTURER, with a fallback when it is missing or unreadable. */
        private fun buildManufacturer(): String {
            return try {
                // The field is read reflectively, so a missing or non-String field falls back to
                // the placeholder instead of throwing.
                val value = Build::class.java.getField("MANUFACTURER").get(null) as? String
                if (value.isNullOrEmpty()) "Unknown manufacturer" else value
            } catch (e: Exception) {
                "Unknown manufacturer"
            }
        }
    }
}
