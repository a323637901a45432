package app.caldalor

import android.widget.CompoundButton

class ToggleCheckedListener(private val viewModel: SwitchSettingViewModel?): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, value: Boolean) {
        // A checked item ignores further toggles; only an unchecked one applies the new state.
        if (viewModel?.checked?.value == true) return
        viewModel?.setChecked(value)
    }
}
