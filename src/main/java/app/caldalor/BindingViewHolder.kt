package app.caldalor

import androidx.recyclerview.widget.RecyclerView

import com.ibnux.banten.R

abstract class BindingViewHolder<T>(itemView: android.view.View): RecyclerView.ViewHolder(itemView)  {
    /**
     * The currently bound item.
     */
    var item: T? = null
        /**
         * Only setItem may change the bound item, so detach and bind always run as a pair.
         */
        private set

    /**
     * Bind a holder to a [item].
     * @param item the item to bind, a holder will be unbound if null
     */
    fun setItem(item: Any?) {
        val oldItem = this.item
        // Observers of the previous item are removed first. Otherwise its LiveData would keep
        // updating this recycled view.
        if (oldItem != null) {
            detachObservers(oldItem)
        }
        // Unchecked cast: a mismatched item type surfaces later, where T is used.
        this.item = item as T?
        bindItem(this.item)
    }

    /**
     * Use to detach any observers that are dependent on the old item.
     * @param item
     *  the item to whose observers need to be removed.
     */
    abstract fun detachObservers(item: T)

    /**
     * Use to bind any values of the new item to the view elements.
     *
     * @param item
     *  the item that is to be bound.
     */
    abstract fun bindItem(item: T?)
    /**
     * Shows the divider when [readOnly] is true and hides it otherwise.
     */
    protected fun updateDividerVisibility(readOnly: Boolean) {
        // Layouts without a divider are allowed and skip this. Visibility is written only when it
        // changes.
        val divider: android.view.View? = itemView.findViewById(R.id.divider)
        if (divider != null) {
            if (divider.visibility != android.view.View.GONE && !readOnly) {
                divider.visibility = android.view.View.GONE
            } else if (divider.visibility != android.view.View.VISIBLE && readOnly) {
                divider.visibility = android.view.View.VISIBLE
            }
        }
    }
}
