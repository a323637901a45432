/*
 * Binds a VolumeSettingViewModel to a row with a title, a value label and a seek bar. bindItem
 * installs a SeekBarTracker that pushes progress back into the model, sets the bar's maximum, then
 * observes title, valueText, volume and enabled. detachObservers removes those four observers, so
 * a recycled holder stops reacting to its previous item. The title text is written by both the
 * title and the enabled observers via ViewUtils.appendLockedText, each reading the other field's
 * current value.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.ibnux.banten.R
import com.seldezo.ui.ViewUtils

class VolumeItemHolder(
    private val lifecycleOwner: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup
) : BindingViewHolder<Any>(inflater.inflate(R.layout.settings_notification_item_volume, parent, false)) {
    private val title: TextView = itemView.findViewById(R.id.alertsVolumeTitle)
    private val labelView: TextView = itemView.findViewById(R.id.alertsVolumeLabel)
    private val seekBar: SeekBar = itemView.findViewById(R.id.alertsVolumeSeekBar)

    override fun bindItem(item: Any?) {
        val volume = item as VolumeSettingViewModel?
        seekBar.setOnSeekBarChangeListener(SeekBarTracker(volume))
        // With a null item the bar's maximum is 0 and nothing is observed.
        seekBar.max = volume?.max ?: 0
        volume?.title?.observe(lifecycleOwner, Observer { applyTitle(this, volume, it) })
        volume?.valueText?.observe(lifecycleOwner, Observer { labelView.text = it })
        volume?.volume?.observe(lifecycleOwner, Observer { applyProgress(this, it) })
        volume?.enabled?.observe(lifecycleOwner, Observer { applyEnabled(this, volume, it) })
    }

    override fun detachObservers(item: Any) {
        val volume = item as VolumeSettingViewModel
        volume.title.removeObservers(lifecycleOwner)
        volume.valueText.removeObservers(lifecycleOwner)
        volume.volume.removeObservers(lifecycleOwner)
        volume.enabled.removeObservers(lifecycleOwner)
    }

    companion object {
        private fun applyTitle(holder: VolumeItemHolder, volume: VolumeSettingViewModel?, text: String) {
            with (holder) {
                // If enabled has no value yet, false is passed as the locked flag.
                title.text = ViewUtils.appendLockedText(title, text, volume?.enabled?.value == true, null)
            }
        }

        private fun applyProgress(holder: VolumeItemHolder, progress: Int) {
            with(holder) {
                seekBar.setProgress(progress)
            }
        }

        private fun applyEnabled(holder: VolumeItemHolder, volume: VolumeSettingViewModel? , enabled: Boolean) {
            with (holder) {
                title.isEnabled = !enabled
                labelView.isEnabled = !enabled
                seekBar.isEnabled = !enabled
                // Falls back to an empty title when the model has none yet.
                title.text = ViewUtils.appendLockedText(title, volume?.title?.value ?: "", enabled, null)
            }
        }
    }
}
