/*
 * Forwards each observed string to an activity's title, with the token choosing which activity
 * subclass to cast to.
 */
package app.locationsettings

import androidx.lifecycle.Observer
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.locationtracking.LocationTrackingActivity
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity

/**
 * Sets an activity's title when the observed value changes.
 */
class TitleObserver(@JvmField val activity: SeldezoActivity?, token: Int) : Observer<String?> {
    @JvmField
    val token: Int = token

    override fun onChanged(value: String?) {
        // Token 0 expects a LocationTrackingActivity and any other value a
        // SettingsAppearanceActivity; a null or mismatched activity makes the cast throw.
        when (token) {
            0 -> (activity as LocationTrackingActivity).title = value
            else -> (activity as SettingsAppearanceActivity).title = value
        }
    }
}
