/*
 * By kind, either refreshes a banner's avatar, ignoring the value, or sets a SeekBar's progress
 * from a non-null Int.
 */
package app.dispatch

import android.widget.SeekBar
import androidx.lifecycle.Observer

class SeekBarObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (target as DispatchBanner).updateAvatar()
            else -> (target as SeekBar).progress = value as Int
        }
    }
}
