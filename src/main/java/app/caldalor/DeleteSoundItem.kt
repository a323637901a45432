/*
 * A menu dialog with a single row that shows a delete icon and the given label. Clicking the row
 * calls deleteSound on the item it was built with.
 */
package app.caldalor

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.icons.Icons
import com.ibnux.banten.R
import com.seldezo.ui.MenuDialogController

class DeleteSoundItem(label: CharSequence?, onDelete: CustomSoundItem?): MenuDialogController(true, true) {
    override fun getItemCount() = 1
    private val label: CharSequence?
    private val onDelete: CustomSoundItem?

    init {
        this.label = label
        this.onDelete = onDelete
    }

    override fun bindItemView(view: View?, position: Int) {
        val icon = view?.findViewById<ImageView>(R.id.info_icon)
        // If the view or its text view is missing, binding stops before the icon is set.
        val nameView = view?.findViewById<TextView>(R.id.name_text) ?: return
        Icons.setDrawable(icon, "ic_delete")
        nameView.text = this.label
    }

    override fun onItemClick(view: View?, position: Int) {
        // Nothing happens when no item was given.
        onDelete?.deleteSound()
    }
}
