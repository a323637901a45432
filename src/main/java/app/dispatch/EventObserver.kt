/*
 * Sends a LiveData value to one of four handler kinds chosen by tag: a meter level, a background
 * resource, starting AppState's launch intent with FLAG_ACTIVITY_CLEAR_TOP only when true, or an
 * adapter row insert. Handler and value are cast unchecked, so a wrong pairing throws
 * ClassCastException.
 */
package app.dispatch

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import app.caldalor.SettingsAdapter
import app.core2.AppState
import com.seldezo.platform.plugins.PlugInActivity
import com.seldezo.ui.LevelMeterView

class EventObserver(val handler: Any, val tag: Int) : Observer<Any?> {
  override fun onChanged(value: Any?) {
    when (tag) {
      0 -> { (handler as LevelMeterView).level = value as Int }
      1 -> { (handler as View).setBackgroundResource(value as Int) }
      2 -> if (value as Boolean) {
        (handler as PlugInActivity).startActivity(
          AppState.createLaunchIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
      }
      else -> { (handler as SettingsAdapter).notifyItemInserted(value as Int) }
    }
  }
}
