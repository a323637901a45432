/*
 * Binds one SoundSetting to a row with a radio button and a label, mirrors its checked and summary
 * LiveData onto those views, and calls apply on tap. Current values are written first, then
 * observers keep the views in step. detachObservers removes both observers and must run before the
 * holder is rebound.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ibnux.banten.R

class NotificationSoundViewHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) : BindingViewHolder<Any?>(inflater.inflate(R.layout.settings_notification_sound_item, parent, false)) {
    private val label = itemView.findViewById<TextView>(R.id.text)
    private val radioButton = itemView.findViewById<RadioButton>(R.id.radio)

    override fun bindItem(data: Any?) {
        // Follow item state.
        val s = data as SoundSetting?
        updateChecked(s?.checked?.value)
        s?.let { it.checked.observe(lifecycleOwner) { t -> onCheckedChanged(this, t) } }

        // Follow item label.
        label.text = s?.run { summary.value }
        s?.let { it.summary.observe(lifecycleOwner) { t -> onLabelChanged(this, t) } }

        itemView.setOnClickListener { s?.apply() }
        // A setting built without a divider is silent, and a null item counts as not silent.
        updateDividerVisibility(s?.run { silent } ?: false)
    }

    override fun detachObservers(data: Any?) {
        // Remove data observers.
        (data as SoundSetting).run {
            summary.removeObservers(lifecycleOwner)
            checked.removeObservers(lifecycleOwner)
        }
    }

    private fun updateChecked(checked: Boolean?) {
        // A null checked value counts as unchecked; an unchecked button is made invisible rather
        // than gone, so the row keeps its layout space.
        radioButton.isChecked = checked == true
        val radioVisibility = if (radioButton.isChecked) View.VISIBLE else View.INVISIBLE
        radioButton.visibility = radioVisibility
    }

    companion object {
        const val ZERO = 0
        private fun onCheckedChanged(holder: NotificationSoundViewHolder, t: Boolean?) {
            holder.updateChecked(t)
        }

        private fun onLabelChanged(holder: NotificationSoundViewHolder, t: String?) {
            holder.label.text = t
        }
    }
}
