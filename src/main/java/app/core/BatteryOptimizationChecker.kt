/*
 * Reports whether the system exempts this app from battery optimization, and answers true wherever
 * the check cannot be made.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.PowerManager

object BatteryOptimizationChecker
{
    @JvmStatic
    @SuppressLint( "ObsoleteSdkInt" )
    fun isIgnoringBatteryOptimizations( context: Context ): Boolean
    {
        // Before API 23 there is no such optimization to be exempt from, so the answer is true.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return true
        // A missing or unexpected power service also yields true instead of failing.
        val powerManager = context.getSystemService( Context.POWER_SERVICE ) as? PowerManager ?: return true
        return powerManager.isIgnoringBatteryOptimizations( context.packageName )
    }
}
