package app.dispatch

import android.widget.TextView
import androidx.lifecycle.Observer
import app.caldalor.CustomSoundHolder
import app.invite.ResendDialogFragment
import com.seldezo.platform.plugins.PlugInActivity

/**
 * An observer that forwards LiveData changes to a target chosen by a tag.
 *
 * Tags:
 *   0 -> TextView.text = String
 *   1 -> PlugInActivity.setTitle(String)
 *   2 -> handler.onSendStateChanged(Boolean)
 *   other -> handler.setErrorText(String?)
 */
class TaggedObserver(val handler: Any, val tag: Int) : Observer<Any?> {
  /**
   * The tag fixes both the handler type and the value type. A mismatch throws ClassCastException.
   * Null passes for the String? tags, but tag 2 throws on null.
   */
  override fun onChanged(value: Any?) {
    when (tag) {
      0 -> { (handler as TextView).text = value as String? }
      1 -> { (handler as PlugInActivity).title = value as String? }
      2 -> { (handler as ResendDialogFragment).onSendStateChanged(value as Boolean) }
      else -> { (handler as CustomSoundHolder).setErrorText(value as String?) }
    }
  }
}
