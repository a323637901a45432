/*
 * By kind, either refreshes a banner's secondary text, ignoring the value, or sets a button's
 * enabled state from a Boolean.
 */
package app.dispatch

import android.widget.Button
import androidx.lifecycle.Observer

class EnabledObserver(val button: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (button as DispatchBanner).updateSecondaryText()
            else -> (button as Button).isEnabled = value as Boolean
        }
    }
}
