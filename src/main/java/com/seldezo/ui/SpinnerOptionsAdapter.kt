/*
 * Spinner adapter over a fixed list of strings, copied in at construction. getView and
 * getDropDownView both go through createItemView, which picks the closed-row or drop-down layout,
 * reuses convertView when given, and sets the label only if the row is a TextView. As a
 * Parcelable, it writes the list and rebuilds it from a parcel through its CREATOR.
 */
package com.seldezo.ui

import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ibnux.banten.R

class SpinnerOptionsAdapter : BaseAdapter, Parcelable {
    private val items = ArrayList<String>()

    constructor(items: Collection<String>) {
        this.items.addAll(items)
    }

    constructor(parcel: Parcel) {
        // Fills the list in the same order writeToParcel wrote it.
        parcel.readList(items, String.javaClass.classLoader)
    }

    private fun createItemView(position: Int, convertView: View?, parent: ViewGroup?, dropDown: Boolean): View? {
        var view: View? = convertView
        // With no view to reuse and no parent, nothing is inflated and null is returned.
        if (view == null) view =
            if (parent != null) LayoutInflater.from(parent.context).inflate(if (dropDown) R.layout.spinner_drop_item else R.layout.spinner_view_item, parent, false ) else null
        // A row whose root is not a TextView is returned unchanged.
        val text = if (view is TextView) view else null
        if (text != null) {
            val item = getItem(position)
            val label: CharSequence = if (item is CharSequence) item else item.toString()
            text.text = ViewUtils.appendLockedText(text, label, false, null)
        }
        return view
    }

    class SpinnerOptionsCreator : Parcelable.Creator<SpinnerOptionsAdapter> {
        override fun createFromParcel(parcel: Parcel): SpinnerOptionsAdapter {
            return SpinnerOptionsAdapter(parcel)
        }

        override fun newArray(size: Int): Array<SpinnerOptionsAdapter?> {
            return arrayOfNulls(size)
        }
    }

    override fun getCount(): Int {
        return this.items.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        return this.createItemView(
            position,
            convertView,
            parent,
            true
        )
    }

    override fun getItem(position: Int): Any {
        return this.items[position]
    }

    /**
     * Ids are the positions themselves, for example 0, 1, 2 for three entries.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        return this.createItemView(
            position,
            convertView,
            parent,
            false
        )
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(items)
    }

    companion object {
        @JvmField
        val CREATOR = SpinnerOptionsCreator()
    }
}
