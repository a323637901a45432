/*
 * RecyclerView adapter for the sound picker's settings rows, read from viewModel.items. Each row's
 * view type comes from its item's class, onCreateViewHolder builds the holder for that type, and
 * onBindViewHolder hands the item to a BindingViewHolder. The constructor subscribes observers to
 * the item list, the selected index and the removed index, so changes in the view model reach the
 * adapter. Their numeric arguments are passed through unchanged.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.audio.settings.SettingsViewModel
import app.dispatch.EventObserver
import app.dispatch.VisibilityObserver2
import com.seldezo.onboarding.view.MultiTargetObserver

public class SettingsAdapter(private val lifecycleOwner: LifecycleOwner, private val viewModel: SoundPickerViewModel): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        viewModel.items.observe(lifecycleOwner, VisibilityObserver2(this, 3))
        viewModel.selectedIndex.observe(lifecycleOwner, EventObserver(this, 3))
        viewModel.removedIndex.observe(lifecycleOwner, MultiTargetObserver(this, 2))
    }

    /**
     * These codes must match the cases in onCreateViewHolder. A null or unknown item gives -1,
     * which onCreateViewHolder rejects with IllegalArgumentException.
     */
    public override fun getItemViewType(position: Int): Int {
        val items = viewModel.items.value
        // getOrNull turns an out-of-range position into null instead of throwing.
        val item: SettingsViewModel<*>? = items?.getOrNull(position)
        return when (item) {
            null -> -1
            is TextSettingViewModel -> 0
            is SoundSetting -> 2
            is SoundPathItem -> 3
            is CustomSoundItem -> 4
            is ResetDefaultItem -> 5
            else -> -1
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> SectionViewHolder(lifecycleOwner, inflater, parent)
            2 -> NotificationSoundViewHolder(lifecycleOwner, inflater, parent)
            3 -> CustomSoundInfoViewHolder(lifecycleOwner, inflater, parent)
            4 -> CustomSoundHolder(lifecycleOwner, inflater, parent)
            5 -> ButtonItemHolder(lifecycleOwner, inflater, parent)
            else -> throw IllegalArgumentException("Got invalid item type for view")
        }
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder that is not a BindingViewHolder is left unbound.
        val holder = holder as? BindingViewHolder<*>
        val items = viewModel.items.value
        holder?.setItem(items?.getOrNull(position))
    }

    public override fun getItemCount(): Int {
        // A list that is not loaded yet counts as empty.
        return viewModel.items.value?.size ?: 0
    }
}
