/*
 * By kind, enables a button, sets a navigation icon or toast text on one of two activities, or
 * toggles a view's visibility.
 */
package app.dispatch

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import com.seldezo.platform.plugins.PlugInActivity
import com.seldezo.ui.settings.notifications.SettingsNotificationsDetailActivity

class VisibilityObserver(val button: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // Kind 0 and kinds above 2 need a non-null Boolean; for kinds above 2, false hides the
        // view with GONE rather than INVISIBLE.
        when (kind) {
            0 -> (button as Button).isEnabled = value as Boolean
            1 -> PlugInActivity.applyNavigationIcon(button as PlugInActivity, value as Drawable?)
            2 -> (button as SettingsNotificationsDetailActivity).showToastText(value as String?)
            else -> (button as View).visibility = if (value as Boolean) View.VISIBLE else View.GONE
        }
    }
}
