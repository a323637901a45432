package app.caldalor

import android.widget.SeekBar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Set view state when a property is changed
 */
class ChangeObserver(val view: Any, val viewModel: Any?, val property: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // 0 drives a toggle handler; any other value treats the view as a SeekBar. Either cast
        // throws on a wrong view type.
        when(property) {
            0 -> SettingToggleHandler.handle(
                view as SettingToggleHandler,
                viewModel as CheckableItem, value as Boolean?
                )
            else -> {
                // The seek bar is enabled unless the value is true or the linked live data holds false
                val viewModel = viewModel as LiveData<*>?
                view as SeekBar
                // A null value throws. Value false with no linked data enables the bar; value true
                // disables it.
                val isEnabled = !(value as Boolean) && (viewModel == null || viewModel.value != false)
                view.isEnabled = isEnabled
            }
        }
    }
}
