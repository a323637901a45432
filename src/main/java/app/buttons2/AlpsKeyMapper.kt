/*
 * Maps an intent action string to a key code, returning -1 unless the brand matches and the
 * upper-cased model is listed; both PTT actions share 229.
 */
package app.buttons2

import android.os.Build

object AlpsKeyMapper {
    @JvmStatic
    fun mapKeyAction(action: String): Int {
        return if (Build.BRAND != "alps" || !SUPPORTED_MODELS.contains(Build.MODEL.uppercase())) {
            -1
        } else when (action) {
            "android.intent.action.PTT.up",
            "android.intent.action.PTT.down" -> 229
            "android.intent.action.button1Key" -> 230
            "android.intent.action.button2Key" -> 231
            else -> -1
        }
    }

    private val SUPPORTED_MODELS = arrayOf("N50A", "N55A", "N58A")
}
