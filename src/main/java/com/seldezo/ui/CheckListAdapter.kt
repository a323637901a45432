/*
 * Shows a fixed list of strings, each formatted by the ListFormatter, with a checkbox beside it.
 * Clicks toggle entries of the caller's own BooleanArray in place, so the caller sees every
 * change, and no click can push the number of checked entries past checkedLimit.
 */
package com.seldezo.ui

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import app.profile.ListFormatter
import com.ibnux.banten.R

internal class CheckListAdapter(
    private val items: Array<String>,
    private val checked: BooleanArray,
    private val checkedLimit: Int,
    private val formatter: ListFormatter
) : MenuDialogController(false, false, false) {
    override fun getItemCount() = items.size

    override fun bindItemView(view: View, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }
        val keyView = view.findViewById<ImageView>(R.id.info_icon)!!
        val nameView = view.findViewById<TextView>(R.id.name_text)!!
        val checkParent = view.findViewById<View>(R.id.check_parent)!!
        val checkView = checkParent.findViewById<CheckBox>(R.id.check)!!
        nameView.text = formatter.format(items[position])
        checkView.isChecked = checked[position]
        checkParent.visibility = View.VISIBLE
        keyView.visibility = View.GONE
    }

    override fun onItemClick(view: View, position: Int) {
        if (position < 0 || position >= items.size) {
            return
        }
        // Unchecking counts as zero, so it passes whenever checkedLimit is above zero; checking
        // counts the entries already ticked, e.g. limit 2 with two ticked gives 2, which is not
        // below 2, so nothing changes.
        var counter = if (checked[position]) 0 else checked.count { it }
        if (counter < checkedLimit) {
            checked[position] = !checked[position]
            view.findViewById<CheckBox>(R.id.check)!!.setChecked(checked[position])
        }
    }
}
