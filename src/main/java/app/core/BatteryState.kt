/*
 * Reads the battery-changed broadcast the system keeps and wraps its raw status, level and scale.
 * readBatteryState returns null if registering throws or no intent comes back, and the properties
 * derive charging state and a percent.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryState(private val status: Int, private val level: Int, private val scale: Int) {
    val isCharging: Boolean get() = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    val isUnknown: Boolean get() = status == BatteryManager.BATTERY_STATUS_UNKNOWN
    /**
     * Rounds level/scale to a whole percent: level 57 with scale 100 gives 57, and level 1 with
     * scale 8 gives 12.5, rounded to 13.
     */
    val levelPercent: Int get() = Math.round(level * 100.0 / scale).toInt()

    companion object {
        @JvmStatic
        fun readBatteryState(context: Context): BatteryState? {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val intent: Intent?
            try {
                // A null receiver registers nothing and only returns the current sticky intent.
                intent = context.registerReceiver(null, filter)
            } catch (ignored: Throwable) {
                return null
            }
            if (intent == null) return null
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            return BatteryState(status, level, scale)
        }
    }
}
