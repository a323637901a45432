/*
 * Dispatches a change by kind: 0 refreshes a banner's end button, 1 sets a TextView's text, and
 * any other kind sets a SeekBar's progress.
 */
package app.dispatch

import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Observer

class MultiTargetObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as DispatchBanner).updateEndButton()
            1 -> (target as TextView).text = value as CharSequence?
            else -> (target as SeekBar).progress = value as Int
        }
    }
}
