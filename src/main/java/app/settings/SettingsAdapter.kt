/*
 * Shows SettingsMenuItem rows in a RecyclerView through data-bound layouts. setItems replaces the
 * list and redraws every row; getItemViewType gives 1 for enabled items, and onCreateViewHolder
 * inflates the highlighted layout for type 1 and the plain one otherwise.
 */
package app.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.ibnux.banten.R

class SettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private var items: List<SettingsMenuItem> = emptyList()

    fun setItems(items: List<SettingsMenuItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates SettingsItemViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SettingsItemViewHolder).bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context),
            if (viewType == 1) {
                R.layout.settings_item_highlighted
            } else {
                R.layout.settings_item
            }, parent, false)
        return SettingsItemViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position].isEnabled) 1 else 0
    }

}
