package app.settings

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class SettingsItemViewHolder(private val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
{
    fun bind(item: SettingsMenuItem)
    {
        // 1 is the layout's binding variable id for the item
        binding.setVariable(1, item)
        // Bindings are applied now rather than on the next frame, so a recycled row never briefly
        // shows its previous item.
        binding.executePendingBindings()
    }
}
