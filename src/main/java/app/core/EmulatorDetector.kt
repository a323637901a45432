/*
 * Treats the device as an emulator when its lowercased model name matches any of three fixed text
 * patterns.
 */
package app.core

import android.os.Build

object EmulatorDetector
{
    @JvmStatic
    fun isEmulator(): Boolean
    {
        val model = Build.MODEL.lowercase()
        return model.startsWith( "sdk" ) || model.contains( "android sdk" ) || model.contains( "emulator" )
    }
}
