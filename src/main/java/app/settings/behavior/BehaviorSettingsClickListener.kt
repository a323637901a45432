/*
 * Handles a click by opening the overlay settings screen, but only while the behavior settings
 * activity is still alive.
 */
package app.settings.behavior

import android.view.View
import com.seldezo.ui.UiUtils
import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity

class BehaviorSettingsClickListener(
    private val activity: SettingsBehaviorActivity
): View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.isAlive()) {
            UiUtils.openOverlaySettings(activity)
        }
    }
}
