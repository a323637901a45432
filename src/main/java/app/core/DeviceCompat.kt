/*
 * Two window helpers. One tags the decor view with a fixed content description for a single
 * manufacturer name only, and the other builds window flags for screen and lock handling by API
 * level.
 */
package app.core

import android.os.Build
import android.view.Window
import android.view.WindowManager

object DeviceCompat {
    @JvmStatic
    fun applyRealWearFix(window: Window?) {
        if (window == null) return
        var maker = "Unknown manufacturer"
        try {
            // Build.MANUFACTURER is read by reflection; a failure, a non-string or an empty value
            // keeps the fallback name, which does not match.
            val value = Build::class.java.getField("MANUFACTURER").get(null)
            if (value is String && value.isNotEmpty()) maker = value
        } catch (ignored: Exception) {
        }
        maker = maker.lowercase()
        if (!maker.contentEquals("realwear")) return
        window.peekDecorView()?.contentDescription = "hf_no_ptt_home"
    }

    @JvmStatic
    fun getWindowFlags(turnScreenOn: Boolean, keepScreenOn: Boolean): Int {
        val sdkVersion = Build.VERSION.SDK_INT
        var flags = 0
        if (keepScreenOn) flags = flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // From API 27 only keep-screen-on can be set. Below it show-when-locked is always added,
        // and below 26 dismiss-keyguard is added too.
        if (sdkVersion < 27) {
            flags = flags or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            if (turnScreenOn) flags = flags or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (sdkVersion < 26) flags = flags or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        }
        return flags
    }
}
