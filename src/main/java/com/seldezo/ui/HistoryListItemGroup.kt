/*
 * List header for the history view that shows one timestamp as a date, prefixed with today or
 * yesterday when it falls on the server clock's current or previous day. createView delegates to a
 * nested HistoryGroupRenderer: obtainView inflates or reuses the row, then bindView fills in the
 * text. Two groups match when their timestamps are equal, whatever their focusable flag.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.ServerClock
import app.core2.AppState
import com.ibnux.banten.R

data class HistoryListItemGroup constructor(
    val timestamp: Long,
    private val focusable: Boolean
) : ModeListItem() {
    /**
     * headerTextSize is applied as the elevation of the separator text, and only on freshly
     * inflated rows; the no-argument constructor uses 3.
     */
    class HistoryGroupRenderer(private val headerTextSize: Float) : StickyHeaderLayout.HeaderViewHolder<HistoryListItemGroup> {
        constructor() : this(3f)

        @SuppressLint("ObsoleteSdkInt", "InflateParams")
        override fun obtainView(convertView: View?, parent: ViewGroup?): View? {
            // Context comes from the parent if given, otherwise from the recycled view; with
            // neither and no convertView, null is returned.
            var context = if (parent == null) convertView?.context else parent.context
            var view = convertView
            if (view == null && context != null) {
                view = LayoutInflater.from(context)?.inflate(R.layout.section_round, null)
                var textView = view
                    ?.findViewById<TextView>(R.id.separator_text)
                if (textView != null) {
                    textView.elevation = headerTextSize
                }
            }
            return view
        }

        override fun bindView(convertView: View?, item: HistoryListItemGroup?) {
            val time = item?.timestamp
            var text: String? = if (time == null) null else ServerClock.formatDate(time)
            time?.let {
                // Prefix the date with "yesterday" or "today" when the day matches
                val serverTime = ServerClock.getServerTime()
                // Integer division by 86400000 ms gives a day number: time 90000000 is day 1 and
                // server time 180000000 is day 2, so the header reads yesterday.
                if (serverTime / 86400000 == time / 86400000 + 1) {
                    text = "${AppState.getLanguageManager().getString("yesterday")}, $text"
                } else if (serverTime / 86400000 == time / 86400000) {
                    text = "${AppState.getLanguageManager().getString("today")}, $text"
                }
            }
            val textView = convertView?.findViewById<TextView>(R.id.separator_text)
            textView?.text = text
            item?.setMode(item.mode, convertView)
            // INVISIBLE rather than GONE keeps the header's space when there is no date.
            if (text.isNullOrEmpty()) {
                textView?.visibility = View.INVISIBLE
            } else {
                textView?.visibility = View.VISIBLE
            }
        }
    }

    private val headerRenderer = HistoryGroupRenderer(0f)

    override fun isEnabled(): Boolean = focusable

    @SuppressLint("InflateParams")
    override fun createView(convertView: View?, parent: ViewGroup?): View? {
        val view = headerRenderer.obtainView(convertView, parent)
        headerRenderer.bindView(view, this)
        return view
    }

    override fun getViewType(): Int = 0

    override fun matches(item: ModeListItem?): Boolean =
        (item is HistoryListItemGroup) && (timestamp == item.timestamp)
}
