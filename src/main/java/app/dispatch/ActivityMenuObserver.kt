/*
 * Tag 0 writes the String value into a TextView; any other tag ignores the value and invalidates
 * the PlugInActivity's options menu.
 */
package app.dispatch

import android.widget.TextView
import androidx.lifecycle.Observer
import com.seldezo.platform.plugins.PlugInActivity

class ActivityMenuObserver(val handler: Any, val tag: Int) : Observer<Any?> {
  override fun onChanged(value: Any?) {
    when (tag) {
      0 -> { (handler as TextView).text = value as String? }
      else -> { (handler as PlugInActivity).invalidateOptionsMenu() }
    }
  }
}
