/*
 * Feeds the view model's items list into a RecyclerView: each item's class picks a view type, the
 * type picks a holder class, and binding hands the item to that holder through setItem. Every new
 * publish of items triggers a full rebind through notifyDataSetChanged, and a null list shows no
 * rows.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

class NotificationSettingsAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: NotificationSettingsViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        viewModel.items.observe(lifecycleOwner) { invokeDataSetChanged() }
    }

    private fun invokeDataSetChanged() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return viewModel.items.value?.size ?: 0
    }

    /**
     * An unknown class or an out-of-range position gives -1, which onCreateViewHolder rejects with
     * IllegalArgumentException; the numbers in both when blocks must stay in step.
     */
    override fun getItemViewType(position: Int): Int {
        val items = viewModel.items.value
        return when (items?.getOrNull(position)) {
            is TextSettingViewModel -> 0
            is NotificationSoundSettingViewModel -> 2
            is VolumeSettingViewModel -> 1
            is SwitchSettingViewModel -> 3
            is SettingOptionsViewModel<*> -> 4
            else -> -1

        }
    }

    /**
     * The cast requires every created holder to be a BindingViewHolder, otherwise binding throws
     * ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val items = viewModel.items.value
        val item = items?.getOrNull(position)
        (holder as BindingViewHolder<Any?>).setItem(item)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> SectionViewHolder(lifecycleOwner, inflater, parent)
            1 -> VolumeItemHolder(lifecycleOwner, inflater, parent)
            2 -> NotificationSettingViewHolder(lifecycleOwner, inflater, parent)
            3 -> SwitchItemHolder(lifecycleOwner, inflater, parent)
            4 -> SpinnerHolder(lifecycleOwner, inflater, parent)
            else -> throw IllegalArgumentException("Got invalid item type for view")
        }
    }
}
