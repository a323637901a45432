/*
 * Copies each observed title string onto the notifications settings activity's title.
 */
package app.caldalor

import androidx.lifecycle.Observer

import com.seldezo.ui.settings.notifications.SettingsNotificationsActivity

class NotificationTitleObserver(
    private val activity: SettingsNotificationsActivity
) : Observer<String> {
    override fun onChanged(value: String) {
        activity.title = value
    }
}
