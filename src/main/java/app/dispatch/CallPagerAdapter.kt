package app.dispatch

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Fragment state adapter for the call pager view.
 *
 * @param activity The activity the adapter will be associated with.
 * @param viewModel View model associated with the UI.
 */
@SuppressLint("NotifyDataSetChanged")
class CallPagerAdapter(activity: AppCompatActivity, val viewModel: DispatchCallViewModel) : FragmentStateAdapter(activity) {
    private var items: List<CallInfoViewModel> = emptyList()

    init {
        // Observing with the activity stops updates once the activity is destroyed.
        viewModel.items.observe(activity, DelegatingObserver(this, 0))
    }

    /**
     * Get a call ID for the specified index.
     */
    override fun getItemId(position: Int): Long {
        // Items are keyed by call id, and containsItem must use the same id so pages are restored
        // correctly.
        return items[position].call.id
    }

    override fun containsItem(itemId: Long): Boolean {
        return items.any { p -> p.call?.id == itemId }
    }

    override fun createFragment(position: Int): Fragment {
        // An out-of-range position creates the fragment with id -1.
        return DispatchQueueFragment.new(items.getOrNull(position)?.call?.id ?: -1L)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateItems(list: List<CallInfoViewModel>) {
        // An equal list does not trigger a full rebind.
        if (items != list) {
            items = list
            notifyDataSetChanged()
        }
    }
}
