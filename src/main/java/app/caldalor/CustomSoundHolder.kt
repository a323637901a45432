/*
 * Binds one custom sound row: it shows the sound's name, a radio mark while the sound is selected,
 * and an error line when the file has a problem. bindItem first applies each LiveData's current
 * value and then observes it, so the row follows later changes. detachObservers clears what
 * lifecycleOwner holds on the same three values. A click goes back to the item, and a long click
 * raises its delete flag, whose observer opens or closes the delete menu kept in activeMenu.
 */
package app.caldalor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.icons.IconTint
import app.icons.Icons
import com.ibnux.banten.R
import com.seldezo.ui.SeldezoActivityBase

class CustomSoundHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup): BindingViewHolder<Any?>(inflater.inflate(R.layout.settings_notifications_custom_sound_item, parent, false)) {
    private val nameText: TextView
    private val radioButton: RadioButton
    private val errorText: TextView

    /**
     * At most one menu is held here. It is dismissed before a new one is stored and whenever the
     * delete flag turns false.
     */
    private var activeMenu: DeleteSoundItem? = null

    init {
        nameText = itemView.findViewById(R.id.text)
        radioButton = itemView.findViewById(R.id.radio)
        errorText = itemView.findViewById(R.id.error_text)
        // The icon size comes from the error text size in pixels, truncated to an Int.
        errorText.setCompoundDrawables(Icons.getDrawableForSize("ic_error", IconTint.RED, errorText.textSize.toInt()), null, null, null)
    }

    // Shows the delete menu while the item asks for it and closes it otherwise
    private fun onPlayingChanged(state: CustomSoundItem, show: Boolean) {
        val label = state.deleteLabel
        if (!show) {
            activeMenu?.dismiss()
            activeMenu = null
        } else {
            // A new menu replaces the stored one on every show. It is only displayed when the
            // context is a SeldezoActivityBase.
            activeMenu?.dismiss()
            activeMenu = DeleteSoundItem(label, state)
            val host = itemView.context
            val activity = host as? SeldezoActivityBase
            if (activity != null) {
                activeMenu?.showDialog(activity, "")
            }
        }
    }

    fun setErrorText(text: CharSequence?) {
        errorText.text = text
        // Null and empty text both hide the line with GONE, so it takes no space in the row.
        val isEmpty = text == null || text.length == 0
        errorText.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    fun setSelectedState(value: Boolean?) {
        // A null value counts as not selected.
        radioButton.isChecked = value == true
        // INVISIBLE keeps the radio's space, so the row layout stays the same whether or not the
        // sound is selected.
        radioButton.visibility = if (radioButton.isChecked) View.VISIBLE else View.INVISIBLE
    }

    override fun detachObservers(item: Any?) {
        val item = item as? CustomSoundItem
        // removeObservers drops every observer that lifecycleOwner holds on each value. Items of
        // any other type are ignored.
        item?.selectedLive?.removeObservers(lifecycleOwner)
        item?.errorLive?.removeObservers(lifecycleOwner)
        item?.deleteLive?.removeObservers(lifecycleOwner)
    }

    override fun bindItem(item: Any?) {
        val state: CustomSoundItem? = item as? CustomSoundItem
        // A click selects the sound; a long click asks to delete it.
        itemView.setOnClickListener { state?.selectIfSupported() }
        itemView.setOnLongClickListener { state?.confirmDelete(); true }
        val value = state?.selectedLive?.value
        setSelectedState(value)
        state?.selectedLive?.observe(lifecycleOwner, {
            setSelectedState(it)
        })
        nameText.text = state?.subtitle
        setErrorText(state?.errorLive?.value)
        state?.errorLive?.observe(lifecycleOwner, {
            setErrorText(it)
        })
        // Only a non-null, deletable item gets true here.
        updateDividerVisibility(state != null && state.isDeletable)

        state?.let { current ->
            current.deleteLive.observe(lifecycleOwner) {
                // Each change of the delete flag goes to onPlayingChanged: true opens a new menu
                // and false closes the current one.
                onPlayingChanged(current, it)
            }
        }
    }
}
