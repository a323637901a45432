/*
 * Shows a section title taken from a view model's LiveData text and keeps it updated while the
 * lifecycle owner is active, until detachObservers removes the observers.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ibnux.banten.R

/**
 * ViewHolder for [TextSettingViewModel] item.
 * @param parent The ViewGroup into which the new View will be added
 */
internal class SectionViewHolder(
    private val lifecycle: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup
) : BindingViewHolder<TextSettingViewModel>(
    inflater.inflate(R.layout.section, parent, false)
) {
    /**
     * Null if the inflated root is not a TextView, in which case every text update is skipped.
     */
    private val titleView = itemView as? TextView

    /**
     * Removes all observers tied to this lifecycle owner on that LiveData, not only the ones this
     * holder added.
     */
    override fun detachObservers(item: TextSettingViewModel) {
        item.text.removeObservers(lifecycle)
    }

    override fun bindItem(item: TextSettingViewModel?) {
        titleView?.text = item?.text?.value

        item?.text?.observe(lifecycle) { text -> setTitle(text) }
    }

    private fun setTitle(title: String?) {
        titleView?.text = title
    }
}
