/*
 * Int setting for a fixed screen orientation, stored under fixed_orientation, with no server
 * override; serverValue and defaultValue are both unspecified.
 */
package app.settings3

import android.content.pm.ActivityInfo

class OrientationPreference: PreferenceBinding<Int>() {

    override val defaultValue: Int
        get() = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    override val name: String
        get() = key

    override val serverValue: Int
        get() = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    override val localValue: Int
        get() {
            // Delegates to value, so the local copy gets the same filtering.
            return value
        }

    override var value: Int
        get() {
            preferences?.let { prefs ->
                val orientation = prefs.getInt2(key, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                // Only unspecified, portrait, landscape and their reverse forms pass through. Any
                // other stored number, such as a sensor orientation, reads back as unspecified, as
                // does a missing preferences store.
                return when (orientation) {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> orientation
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        set(value) {
            // Any int is stored as given and listeners are notified even when nothing changed;
            // out-of-range values are masked only on read.
            preferences?.putInt(key, value)
            notifyObservers()
        }

    private val key = "fixed_orientation"
}
