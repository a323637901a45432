/*
 * Binds a ResetDefaultItem to a round button row: bindItem casts the item, attaches a click
 * listener and mirrors the item's resetLabel LiveData onto the button text. detachObservers must
 * run before the holder is rebound, or observers left from an earlier item keep rewriting this
 * button.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.ibnux.banten.R
import com.seldezo.ui.ActionClickListener2

class ButtonItemHolder(
    private val lifecycleOwner: LifecycleOwner,
    inflater: LayoutInflater,
    parent: ViewGroup?
) : BindingViewHolder<Any>(inflater.inflate(R.layout.round_button_item, parent, false)) {
    private val button: Button = itemView.findViewById(R.id.button)

    override fun bindItem(item: Any?) {
        // A null item is tolerated: the listener receives null, the text is cleared and nothing is
        // observed.
        val resetButton = item as ResetDefaultItem?
        button.setOnClickListener(ActionClickListener2(resetButton, 1))
        // initialize button text
        button.text = resetButton?.resetLabel?.value
        // observe label for changes
        resetButton?.resetLabel?.observe(lifecycleOwner, Observer { button.text = it })
    }

    /**
     * Unlike bindItem, this cast is non-null, so a null or differently typed item throws.
     */
    override fun detachObservers(item: Any) {
        (item as ResetDefaultItem).resetLabel.removeObservers(lifecycleOwner)
    }

    companion object {
        const val VIEW_TYPE: Int = 0
    }
}
