/*
 * Supplies list rows for an upsell screen. Position 0 is a header showing title and subtitle, and
 * each later position shows one entry's title and subtitle with the icon at the same index, loaded
 * through the navigator. Callers set the lists and texts through the setters before the list asks
 * for rows, and every row is disabled.
 */
package com.seldezo.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.core2.AppState
import com.ibnux.banten.R

class ConsumerUpsellAdapter : BaseAdapter() {

    private var icons: List<String>? = null
    private var entries: List<Pair<String, String>>? = null
    private var title: String? = null
    private var subtitle: String? = null
    private val headerCount = 1

    /**
     * Header plus entries, or 0 when entries is null: three entries give 4 rows.
     */
    override fun getCount(): Int {
        return entries?.let {
            headerCount + it.size
        } ?: 0
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, c: View?, parent: ViewGroup?): View {
        // Reuses the recycled row or inflates a new one with no parent.
        val view: View = c
            ?: (parent?.context?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.consumer_upsell_item,
                    null
                )

        val headerMode = position == 0

        // item
        val photo = view.findViewById<ImageView>(R.id.consumerUpsellItemImageView)
        // Visibility is set both ways because a recycled view may have shown the other mode.
        photo?.visibility = if (headerMode) View.GONE else View.VISIBLE

        val subtitle = view.findViewById<LinearLayout>(R.id.consumerUpsellItemTitleSubtitleLayout)
        subtitle?.visibility = if (headerMode) View.GONE else View.VISIBLE

        // header
        view.findViewById<LinearLayout>(R.id.consumerUpsellTitleSubtitleLayout)?.visibility =
            if (headerMode) View.VISIBLE else View.GONE

        if (headerMode) {
            view.findViewById<TextView>(R.id.consumerUpsellTitle)?.text = title
            view.findViewById<TextView>(R.id.consumerUpsellSubtitle)?.text = this.subtitle
            return view
        }

        // Position 3 maps to entries[2] and icons[2].
        val index = position - headerCount
        // If either list is null or too short, the row returns before its texts or icon are set,
        // so a recycled row keeps its previous contents.
        val icons = icons ?: return view
        val entries = entries ?: return view

        if ((entries.size - 1) < index) return view
        val item = entries[index]

        if ((icons.size - 1) < index) return view
        val icon = icons[index]

        // update
        val title1 = item.first
        val subtitle1 = item.second

        view.findViewById<TextView>(R.id.consumerUpsellItemTitleTextView)?.text = title1
        view.findViewById<TextView>(R.id.consumerUpsellItemSubtitleTextView)?.text = subtitle1
        photo?.let { AppState.getNavigator()?.run { loadImage(icon, it) } }
        return view
    }

    /**
     * True when either list is null or empty, even if getCount is above 0: two entries with icons
     * null give 3 rows, yet isEmpty is true.
     */
    override fun isEmpty(): Boolean {
        val emptyIcons = icons?.isEmpty() ?: return true
        val emptyEntries = entries?.isEmpty() ?: return true
        return emptyIcons || emptyEntries
    }

    override fun areAllItemsEnabled(): Boolean = false

    override fun isEnabled(position: Int): Boolean = false

    fun setEntries(entries: List<Pair<String, String>>?) {
        this.entries = entries
    }

    fun setIcons(icons: List<String>?) {
        this.icons = icons
    }

    fun setSubtitle(subtitle: String?) {
        this.subtitle = subtitle
    }

    fun setTitle(title: String?) {
        this.title = title
    }
}
