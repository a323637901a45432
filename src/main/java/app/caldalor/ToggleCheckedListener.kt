package app.caldalor

import android.widget.CompoundButton

class ToggleCheckedListener(private val viewModel: SwitchSettingViewModel?): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, value: Boolean) {
        // An item already in the requested state ignores the toggle; otherwise the new state is applied.
        if (viewModel?.checked?.value == value) return
        viewModel?.setChecked(value)
    }
}
