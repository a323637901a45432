package app.core2

import android.content.Context
import android.os.Build
import android.provider.Settings
import kotlin.jvm.JvmStatic

/**
 * A utility class to check the overlay permission.
 */
object OverlayPermission {
    @JvmStatic
    fun hasOverlayPermission(context: Context): Boolean {
        // Settings.canDrawOverlays exists only from API 23, so the version check must run first.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true // Before M, no runtime check is needed
        } else Settings.canDrawOverlays(context)
        // Android M and newer: permission must be checked with a system call
    }
}
