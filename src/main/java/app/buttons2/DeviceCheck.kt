/*
 * Tells whether Build.BRAND exactly equals one fixed brand string.
 */
package app.buttons2

import android.os.Build

object DeviceCheck {
    @JvmStatic
    fun isS700A(): Boolean {
        return Build.BRAND == "S700A"
    }
}
