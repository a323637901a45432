/*
 * Binds a SwitchSettingViewModel to a settings switch row, keeping the switch's text, checked
 * state and enabled state in step with the model's three LiveData fields. bindItem registers one
 * observer per field against the lifecycle owner, and detachObservers removes all three, so the
 * two calls must be paired when a holder is recycled. The label and enabled observers both rewrite
 * the text through ViewUtils.appendLockedText, and each reads the other field's current value, so
 * whichever fires last decides the text.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.ibnux.banten.R
import com.seldezo.ui.ViewUtils

class SwitchItemHolder(
    private val lifecycle: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup
) : BindingViewHolder<Any>(inflater.inflate(R.layout.settings_switch_item, parent, false)) {
    private val switchControl: CompoundButton = itemView.findViewById(R.id.switch_control)

    override fun bindItem(item: Any?) {
        // With a null item no observers are registered, and the switch keeps whatever the previous
        // binding left on it.
        val switchItem: SwitchSettingViewModel? = item as SwitchSettingViewModel?
        switchItem?.label?.observe(lifecycle, Observer { applyLabel(this, switchItem, it) })
        switchItem?.checked?.observe(lifecycle, Observer { applyChecked(this, switchItem, it) })
        switchItem?.enabled?.observe(lifecycle, Observer { applyEnabled(this, switchItem, it) })
    }

    override fun detachObservers(item: Any) {
        val switchItem: SwitchSettingViewModel = item as SwitchSettingViewModel
        switchItem.label.removeObservers(lifecycle)
        switchItem.checked.removeObservers(lifecycle)
        switchItem.enabled.removeObservers(lifecycle)
    }

    companion object {
        private fun applyLabel(
            holder: SwitchItemHolder,
            switchItem: SwitchSettingViewModel?,
            s: String
        ) {
            with (holder) {
                // If enabled has no value yet, the comparison with true yields false.
                switchControl.text =
                    ViewUtils.appendLockedText(switchControl, s, switchItem?.enabled?.value == true, null)
            }
        }

        private fun applyChecked(
            holder: SwitchItemHolder,
            switchItem: SwitchSettingViewModel?,
            checked: Boolean
        ) {
            with (holder) {
                // The listener is removed before isChecked is set, so this programmatic change
                // does not call back into the model. A fresh ToggleCheckedListener is attached
                // afterwards to handle user taps.
                switchControl.setOnCheckedChangeListener(null)
                switchControl.isChecked = checked
                switchControl.setOnCheckedChangeListener(ToggleCheckedListener(switchItem))
            }
        }

        private fun applyEnabled(
            holder: SwitchItemHolder,
            switchItem: SwitchSettingViewModel?,
            enabled: Boolean
        ) {
            with (holder) {
                switchControl.isEnabled = !enabled
                // Falls back to an empty label when the model has none yet.
                switchControl.text = ViewUtils.appendLockedText(
                    switchControl,
                    switchItem?.label?.value ?: "",
                    enabled,
                    null
                )
            }
        }
    }
}
