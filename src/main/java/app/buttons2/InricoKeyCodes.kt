/*
 * Maps Inrico hardware-key broadcast actions to key codes, but only when Build.BRAND equals
 * "Inrico" exactly; other brands and unknown actions give -1.
 */
package app.buttons2

import android.os.Build

object InricoKeyCodes {
    @JvmStatic
    fun getInricoKeyCode(action: String): Int {
        if (Build.BRAND != "Inrico") {
            return -1
        }

        // The down and up actions of one key share a code, so the result alone cannot tell a press
        // from a release.
        return when (action) {
            "com.android.extKey.voice.down" -> 230
            "com.android.extKey.one.up" -> 231
            "com.android.extKey.two.up" -> 232
            "com.android.extKey.three.down" -> 233
            "com.android.extKey.three.up" -> 233
            "com.android.extKey.two.down" -> 232
            "com.android.extKey.one.down" -> 231
            "com.android.extKey.voice.up" -> 230
            "com.dfl.a9.camdown" -> 229
            "com.dfl.a9.camup" -> 229
            else -> -1
        }
    }
}
