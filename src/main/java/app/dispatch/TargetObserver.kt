/*
 * Applies a LiveData value by kind to a button's text, a view's visibility (GONE when false), or a
 * title on one of two activities.
 */
package app.dispatch

import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import com.seldezo.platform.plugins.PlugInActivity
import com.seldezo.ui.settings.notifications.SettingsNotificationsDetailActivity

class TargetObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as Button).text = value as String?
            1 -> (target as View).visibility = if (value as Boolean) View.VISIBLE else View.GONE
            // Kind 2 passes the title through a static helper, and any higher kind calls the
            // activity's setTitle.
            2 -> PlugInActivity.updateTitle(
                target as PlugInActivity,
                value as String?
            )
            else -> (target as SettingsNotificationsDetailActivity).setTitle(
                value as String?
            )
        }
    }
}
